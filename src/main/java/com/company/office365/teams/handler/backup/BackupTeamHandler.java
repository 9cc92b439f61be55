/*
 * Backs up one team for a backup point, along with its JSON, installed apps, tags and group photo.
 * Inside a transaction, backupItems decides which team rows to save, using a retry lookup and, for
 * incremental points, a checksum comparison. It then writes the team, app and tag blobs and queues
 * a photo request. Photos go through three background workers that are started before the
 * transaction and linked by queues: loaderQueue feeds a batch loader, contentQueue feeds a content
 * loader, and contentSaveQueue feeds a blob saver. voidHandle sets the flags finished,
 * photoFinished and oidFinished one at a time, and waits for each stage's futures before it
 * signals the next stage.
 */
package com.company.office365.teams.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessData;
import com.company.core.process.ProcessResult;
import com.company.core.util.ProcessUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.gate.model.BatchResponse;
import com.company.office365.outlook.gate.model.item.Photo;
import com.company.office365.outlook.handler.backup.worker.ContentLoader;
import com.company.office365.outlook.handler.backup.worker.DataLoader;
import com.company.office365.outlook.handler.backup.worker.OidSaver;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.teams.dao.TeamDao;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.InstalledApp;
import com.company.office365.teams.gate.model.InstalledAppHolder;
import com.company.office365.teams.gate.model.Member;
import com.company.office365.teams.gate.model.Team;
import com.company.office365.teams.gate.model.TeamTag;
import com.company.office365.teams.gate.model.TeamTagHolder;
import com.company.office365.teams.handler.ObtainTeamHandler;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.ByteUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;

public class BackupTeamHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {

    /**
     * Fields hashed into a team checksum. The same indexes are used for the new row and for the
     * reloaded previous rows in getExistTeamRows, so the two checksums can be compared directly.
     */
    public static final int[] TEAM_CHECKSUM_INDEXES = {TeamRow.DISPLAY_NAME_INDEX, TeamRow.EXTERNAL_ID_INDEX, TeamRow.DRIVE_ID_INDEX,
            TeamRow.CREATED_INDEX};

    private final PointRow pointRow;
    private final TeamRow teamRow;
    /**
     * Assigned in voidHandle before backupItems runs. Photo items only reach the workers after
     * backupItems registers them, so getRowForBlobName on a worker thread sees the assigned value.
     */
    private boolean isStreamRepo;

    /**
     * Bounded queue of photo metadata requests, filled by backupTeamPhoto and drained by the photo
     * DataLoader.
     */
    private final BlockingQueue<ProcessData<Photo, TeamRow>> loaderQueue =
            new LinkedBlockingQueue<>(200);
    /**
     * Bounded queue of photo content requests, filled by the loader's complete callback and
     * drained by ContentLoader.
     */
    private final BlockingQueue<ProcessData<InputStream, TeamRow>> contentQueue =
            new LinkedBlockingQueue<>(200);
    /**
     * Bounded queue of downloaded photo streams, drained by the OidSaver that writes them as
     * blobs.
     */
    private final BlockingQueue<ProcessResult<InputStream, TeamRow>> contentSaveQueue =
            new LinkedBlockingQueue<>(100);
    /**
     * Flag handed to the photo loader; it is set once backupItems has stopped producing photo
     * requests.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private final AtomicBoolean photoFinished = new AtomicBoolean(false);
    private final AtomicBoolean oidFinished = new AtomicBoolean(false);

    public BackupTeamHandler(PointRow pointRow, TeamRow teamRow) {
        this.pointRow = pointRow;
        this.teamRow = teamRow;
    }

    @Override
    protected void voidHandle() {
        // Paired with finished() in the innermost finally, so the team progress counter is closed
        // even when the backup fails.
        getSessionFactory().getDetailedTeams().started();

        List<Future<?>> photoFutures = createPhotoFutures();
        List<Future<?>> contentFutures = createContentLoaderFutures();
        List<Future<?>> oidFutures = createOidFutures();

        // Decides whether blobs are keyed by the team row or by the point row (see
        // getRowForBlobName).
        isStreamRepo = ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory());

        try {
            TransactionalProvider.wrap(this::backupItems, getSessionFactory());
        } catch (Throwable th) {
            // On failure, pending work is dropped so the workers have nothing left to process
            // before their flags are set below. The wrapped exception is then rethrown.
            loaderQueue.clear();
            contentQueue.clear();
            contentSaveQueue.clear();
            throw CommonException.build(th);
        } finally {
            // Each flag is set in its own finally, so a failure while waiting for one stage still
            // releases the stages after it. Every stage is waited on only after the stage feeding
            // it has finished.
            finished.set(true);
            try {
                getSessionFactory().info("Waiting finished photo loader...");
                ThreadUtils.waitCompleteFutures(photoFutures);
            } finally {
                photoFinished.set(true);
                try {
                    getSessionFactory().info("Waiting finished photo content loader...");
                    ThreadUtils.waitCompleteFutures(contentFutures);
                } finally {
                    oidFinished.set(true);
                    try {
                        getSessionFactory().info("Waiting finished photo content saver...");
                        ThreadUtils.waitCompleteFutures(oidFutures);
                    } finally {
                        getSessionFactory().info("Waiting finished team saver...");
                        getSessionFactory().getDetailedTeams().finished();
                    }
                }
            }
        }
    }

    private List<Future<?>> createPhotoFutures() {
        List<Future<?>> futures = new ArrayList<>();
        // The loop runs once, so there is a single photo loader. The index only appears in the
        // thread name.
        for (int i = 0; i < 1; i++) {
            Future<?> future = SessionUtil.async(new DataLoader<Photo, TeamRow, TeamsSessionFactory<?, ?>>(
                    Office365Util.createCriteriaBetaBatch(), getSessionFactory(), loaderQueue, finished
            ) {
                @Override
                protected boolean ignoreResponse(HttpStatus response, ProcessData<Photo, TeamRow> processData) {
                    // A 404 means the group has no photo. An empty blob is saved under the photo
                    // prefix and true is returned, so the response counts as handled. Any other
                    // status passed here increments the discovered-attachment count and returns
                    // false.
                    if (Objects.equals(response, HttpStatus.NOT_FOUND)) {
                        TeamRow teamRow = processData.getResult().getInherited();
                        getSessionFactory()
                                .getDaoFactory()
                                .getFileDao()
                                .save("".getBytes(), pointRow, getRowForBlobName(teamRow), BlobPrefix.OFFICE365_TEAM_PHOTO);
                        return true;
                    }
                    getSessionFactory().getDetailedTeamAttachments().getDiscoveredCount().incrementAndGet();
                    return false;
                }

                @Override
                protected ParameterizedTypeReference<BatchResponse<Photo>> getBatchResponseType() {
                    // The anonymous subclass keeps the generic BatchResponse<Photo> type available
                    // at runtime for deserialization.
                    return new ParameterizedTypeReference<BatchResponse<Photo>>() {
                    };
                }

                @Override
                protected void complete(ProcessData<Photo, TeamRow> processData) {
                    // Appends a "$value" segment to the photo request path and queues that request
                    // with the same team row on contentQueue, where ContentLoader fetches the
                    // photo bytes.
                    ProcessUtil.register(
                            Office365Util.createCriteriaBeta(String.join("/", Office365Util.getPathValue(processData.getCriteria().getPath()), "$value")),
                            processData.getResult().getInherited(),
                            contentQueue
                    );
                }
            }, DataLoader.class.getSimpleName() + "Photo_" + i);
            futures.add(future);
        }
        return futures;
    }

    private List<Future<?>> createContentLoaderFutures() {
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            // Reads from contentQueue and writes results into contentSaveQueue. It receives
            // photoFinished, which is set only after the photo loader's futures have completed.
            Future<?> future = SessionUtil.async(
                    new ContentLoader(getSessionFactory(), contentQueue, contentSaveQueue, photoFinished),
                    ContentLoader.class.getSimpleName() + "Photo_" + i
            );
            futures.add(future);
        }
        return futures;
    }

    private List<Future<?>> createOidFutures() {
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            Future<?> referenceFuture = SessionUtil.async(
                    new OidSaver<InputStream, TeamRow>(getSessionFactory(), contentSaveQueue, oidFinished) {
                        @Override
                        protected void save(ProcessResult<InputStream, TeamRow> result) {
                            TeamRow teamRow = result.getInherited();
                            try (InputStream is = result.getResult()) {
                                BackupTeamHandler.this.getSessionFactory()
                                        .getDaoFactory()
                                        .getFileDao()
                                        .save(is, pointRow, getRowForBlobName(teamRow), BlobPrefix.OFFICE365_TEAM_PHOTO);
                                BackupTeamHandler.this.getSessionFactory().getDetailedTeamAttachments().getProcessedCount().incrementAndGet();
                                BackupTeamHandler.this.getSessionFactory().getDetailedTeamAttachments().getSavedCount().incrementAndGet();
                            } catch (IOException ex) {
                                throw CommonException.build(ex);
                            }
                        }
                    }, OidSaver.class.getSimpleName() + "TeamPht_" + i
            );
            futures.add(referenceFuture);
        }
        return futures;
    }

    private void backupItems() {
        TeamDao teamDao = getSessionFactory().getDaoFactory().getTeamDao();
        // Prepares earlier backups of this point before any team row is written.
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, teamDao);

        teamRow.setStatus(Status.ACTIVE);
        teamRow.setPointId(pointRow.getId());
        // The id is generated before the checksum, but the id is not one of TEAM_CHECKSUM_INDEXES,
        // so it does not affect the checksum.
        teamRow.generateId(getSessionFactory());
        teamRow.setChecksum(RowUtils.checksum(teamRow, TEAM_CHECKSUM_INDEXES));

        List<TeamRow> teamRows = new ArrayList<>();
        // On a retry, an identical stored row takes over its id and is left out of the save list,
        // so it is not written twice.
        if (!isStoredTeam(getSessionFactory(), teamRow)) {
            teamRows.add(teamRow);
        }
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            // Previous rows are looked up by the external ids in teamRows. After a retry hit, that
            // list is empty.
            List<TeamRow> existRows = getExistTeamRows(getSessionFactory(), teamRows);
            getSessionFactory().info("Found \"{}\" teams!", existRows.size());
            // Previous rows marked deleted are dropped, so a team that comes back after deletion
            // is saved as new rather than as modified.
            existRows.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));

            // The same rule applies to Stream and SaaS repositories: a team whose checksum matches
            // a previous row is unchanged and is not saved. Any other repository type stops the
            // backup with an exception.
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                teamRows.removeIf(n -> RowUtils.contains(existRows, n, TeamRow.CHECKSUM_INDEX));
            } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
                teamRows.removeIf(n -> RowUtils.contains(existRows, n, TeamRow.CHECKSUM_INDEX));
            } else {
                throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
            }

            getSessionFactory().info("Different checksum \"{}\" teams!", teamRows.size());

            OutlookUtil.showDifferenceRows(getSessionFactory(),
                    getSessionFactory().getDaoFactory().getTeamDao(),
                    existRows, teamRows, TEAM_CHECKSUM_INDEXES, TeamRow.EXTERNAL_ID_INDEX
            );

            // rows that already exist are marked as modified
            teamRows.forEach(n -> {
                // A team whose checksum changed but whose external id is already known is saved as
                // a modification, not as a new team.
                if (RowUtils.contains(existRows, n, TeamRow.EXTERNAL_ID_INDEX)) {
                    n.setStatus(Status.MODIFY);
                }
            });
            // Passes the ids of all non-deleted previous rows to deleteTempLastSavepoint.
            teamDao.deleteTempLastSavepoint(existRows.stream().map(TeamRow::getId).collect(Collectors.toList()));
        }
        getSessionFactory().info("Save \"{}\" teams!", teamDao.saveTotal(teamRows));

        // When an incremental run finds the team unchanged, the row is not saved again but is
        // added back here. That way the team JSON, apps, tags and photo are still exported. In a
        // full backup where the retry lookup matched, teamRows stays empty and nothing is
        // exported.
        if (pointRow.getType() == BackupType.INCREMENTAL && teamRows.isEmpty()) {
            teamRows.add(teamRow);
        }

        for (TeamRow row : teamRows) {
            getSessionFactory().isAborted();

            // Fetches the live team through a child handler, using the row's external id.
            Team team = handleChild(new ObtainTeamHandler(row.getExternalId()));
            byte[] bytes = cleanDataAndGetBytes(team);
            // Adds the size of the serialized team JSON to the session's processed byte count.
            getSessionFactory().getProcessedSize().addAndGet(bytes.length);
            getSessionFactory()
                    .getDaoFactory()
                    .getFileDao()
                    .save(bytes, pointRow, getRowForBlobName(row), BlobPrefix.OFFICE365_TEAM);

            getSessionFactory().debug("Saved team: \"{}\"", team);
            backupApps(row);
            backupTags(row);
            // Only queues the photo request. The blob is written later by the worker pipeline.
            backupTeamPhoto(row);
        }

        // The processed count goes up by one per team handled, and the saved count by the size of
        // teamRows. An incremental run with an unchanged team therefore adds 1 to both, because
        // the team was added back above.
        getSessionFactory().getDetailedTeams().getProcessedCount().incrementAndGet();
        getSessionFactory().getDetailedTeams().getSavedCount().addAndGet(teamRows.size());

        if (pointRow.getType() == BackupType.INCREMENTAL) {
            // Only incremental points call markDeleted, after all team rows have been saved.
            teamDao.markDeleted();
        }
    }

    private boolean isStoredTeam(TeamsSessionFactory<?, ?> sessionFactory, TeamRow teamRow) {
        // On the first attempt (retry count 0), no lookup is made and the team is treated as not
        // stored.
        if (sessionFactory.getRetryingCount().get() == 0) {
            return false;
        }
        // Matches on point id, checksum and external id. On a hit, the stored id is copied onto
        // teamRow.
        TeamRow teamFilter = new TeamRow();
        teamFilter.setPointId(teamRow.getPointId());
        teamFilter.setChecksum(teamRow.getChecksum());
        teamFilter.setExternalId(teamRow.getExternalId());
        TeamRow storedTeamRow = sessionFactory.getDaoFactory().getTeamDao().get(teamFilter);
        if (Objects.nonNull(storedTeamRow)) {
            teamRow.setId(storedTeamRow.getId());
            return true;
        }
        return false;
    }

    private List<TeamRow> getExistTeamRows(TeamsSessionFactory<?, ?> sessionFactory, List<TeamRow> teamRows) {
        List<TeamRow> existRows = sessionFactory.getDaoFactory()
                .getTeamDao()
                .getTempLastSavepoint(teamRows.stream().map(TeamRow::getExternalId)
                        .collect(Collectors.toList()));
        // Each previous row is reloaded in full by id and its checksum is recomputed with
        // TEAM_CHECKSUM_INDEXES, so it is compared with the new row on the same fields.
        return existRows
                .stream()
                .map(n -> {
                    TeamRow teamRow = sessionFactory.getDaoFactory().getTeamDao().get(n.getId());
                    teamRow.setChecksum(RowUtils.checksum(teamRow, TEAM_CHECKSUM_INDEXES));
                    return teamRow;
                }).collect(Collectors.toList());
    }

    private byte[] cleanDataAndGetBytes(Team team) {
        // Serializes the team exactly as fetched; no fields are removed here.
        return ByteUtils.bytes(team);
    }

    private void backupApps(TeamRow teamRow) {
        // Installed apps are wrapped in a holder and saved as one blob under the application
        // prefix. An empty list is still written.
        List<InstalledApp> installedApps = TeamsUtil.getInstalledTeamApps(getSessionFactory(), teamRow.getExternalId());

        InstalledAppHolder installedAppHolder = new InstalledAppHolder(installedApps);
        getSessionFactory()
                .getDaoFactory()
                .getFileDao()
                .save(ByteUtils.bytes(installedAppHolder), pointRow, getRowForBlobName(teamRow), BlobPrefix.OFFICE365_TEAM_APPLICATION);

        getSessionFactory().info("Save \"{}\" team apps!", installedAppHolder.getInstalledApps().size());
    }

    private void backupTags(TeamRow teamRow) {
        // Lists the team's tags from the beta endpoint teams/{id}/tags.
        List<TeamTag> teamTags = getSessionFactory()
                .getGateFactory()
                .getTagGate()
                .list(Office365Util.createCriteriaBeta(String.join("/", "teams", teamRow.getExternalId(), "tags")));
        // Makes one extra member request per tag and attaches the result to that tag. The tags and
        // their members are saved together as a single blob.
        for (TeamTag tag : teamTags) {
            List<Member> tagMembers = getSessionFactory().getGateFactory().getMemberGate().list(
                    Office365Util.createCriteriaBeta(String.join("/", "teams", teamRow.getExternalId(), "tags", tag.getId(), "members")));
            tag.setMembers(tagMembers);
        }

        TeamTagHolder teamTagHolder = new TeamTagHolder(teamTags);
        getSessionFactory()
                .getDaoFactory()
                .getFileDao()
                .save(ByteUtils.bytes(teamTagHolder), pointRow, getRowForBlobName(teamRow), BlobPrefix.OFFICE365_TEAM_TAG);

        getSessionFactory().info("Save \"{}\" team tags!", teamTagHolder.getTeamTags().size());
    }

    private void backupTeamPhoto(TeamRow teamRow) {
        // Builds the path groups/{id}/photo and puts the request on loaderQueue with its team row.
        // If the group has no photo, the loader's 404 handling stores an empty blob.
        String path = String.join("/", "groups", teamRow.getExternalId(), "photo");
        ProcessUtil.register(Office365Util.createCriteriaBeta(path), teamRow, loaderQueue);
    }

    private Row getRowForBlobName(TeamRow teamRow) {
        // In a Stream repository, blobs are keyed by the team row; in any other repository, by the
        // point row.
        return isStreamRepo ? teamRow : pointRow;
    }

}
