/*
 * Backs up the Teams channels of one backup point. It pages through the point's team rows and
 * lists each non-deleted team's channels from the beta endpoint. Each allowed channel is stored as
 * a serialized blob plus a channel row and one channel-metadata row. On incremental points,
 * channels whose checksum matches a previous non-deleted row are not saved again; their metadata
 * is linked to that earlier row, and the rest are saved as new or MODIFY. After all teams,
 * leftover previous channel and metadata rows are written as DELETE rows for this point, using the
 * channel ids gathered while listing, so listing must finish first.
 */
package com.company.office365.teams.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RowWrapper;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.teams.dao.ChannelDao;
import com.company.office365.teams.dao.model.ChannelMetadataRow;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.Channel;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;
import com.company.product.util.Constants;
import com.company.product.util.RowUtils;
import com.company.product.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * One instance holds per-run state in activeChannelEIDs, which is never cleared, so reusing an
 * instance carries ids over from earlier runs.
 */
public class BackupChannelHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {
    /**
     * Columns hashed into a channel row's checksum in convertChannels; a change in name, external
     * id, files-folder drive item or primary flag gives a new checksum, and the incremental path
     * then saves the channel again.
     */
    public static final int[] CHANNEL_CHECKSUM_INDEXES = new int[]{ChannelRow.DISPLAY_NAME_INDEX, ChannelRow.EXTERNAL_ID_INDEX,
            ChannelRow.EXTERNAL_DRIVE_ITEM_ID_INDEX, ChannelRow.IS_PRIMARY_CHANNEL_INDEX};
    /**
     * Metadata checksum covers the linked channel row id, the point id and the external channel
     * id.
     */
    public static final int[] CHANNEL_METADATA_CHECKSUM_INDEXES = new int[]{ChannelMetadataRow.CHANNEL_ID_INDEX,
            ChannelMetadataRow.POINT_ID_INDEX, ChannelMetadataRow.EXTERNAL_CHANNEL_ID_INDEX};

    /**
     * Comma-joined $select value used when listing a team's channels, so only these properties
     * come back and end up in each channel's blob.
     */
    public static final String LIST_ALL_CHANNEL_FIELDS = String.join(
            ",",
            "id",
            "createdDateTime",
            "displayName",
            "description",
            "isFavoriteByDefault",
            "email",
            "tenantId",
            "webUrl",
            "filesFolderWebUrl",
            "membershipType",
            "moderationSettings"
    );

    /**
     * Its id is stamped on every row written here, and its type decides whether the incremental
     * comparison runs.
     */
    private final PointRow pointRow;

    /**
     * External ids of every channel on each listed page that has at least one allowed channel,
     * filtered or not; the stream-mode delete callbacks read it to decide whether a leftover row's
     * blob is reported removed.
     */
    private final Set<String> activeChannelEIDs = new HashSet<>();

    public BackupChannelHandler(PointRow pointRow) {
        this.pointRow = pointRow;
    }

    @Override
    protected void voidHandle() {
        // started/finished bracket the run; if backupItems throws, finished is not reached because
        // there is no finally.
        getSessionFactory().getDetailedChannels().started();
        // The whole backup, including the leftover-delete passes, runs inside one
        // TransactionalProvider wrap.
        TransactionalProvider.wrap(
                this::backupItems,
                getSessionFactory()
        );
        getSessionFactory().getDetailedChannels().finished();
    }

    private void backupItems() {
        getSessionFactory().isAborted();

        // Prepared for both the channel and the channel-metadata DAO before any team is read.
        RepositoryUtil.preparePreviousBackups(
                getSessionFactory(),
                pointRow,
                getSessionFactory().getDaoFactory().getChannelDao()
        );
        RepositoryUtil.preparePreviousBackups(
                getSessionFactory(),
                pointRow,
                getSessionFactory().getDaoFactory().getChannelMetadataDao()
        );

        // Team rows are read 100 at a time; for 250 teams the queries use offsets 0, 100, 200 and
        // 300, returning 100, 100, 50 and 0 rows, and the empty page ends the loop.
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(100);
        List<TeamRow> teamRows;
        do {
            teamRows = getSessionFactory().getDaoFactory().getTeamDao().getRecursiveFull(pointRow, daoCriteriaBuilder.build());
            getSessionFactory().debug("Received {} team rows", teamRows.size());

            // The offset is advanced before the page is processed, so the next query uses it
            // regardless of how this page goes.
            daoCriteriaBuilder.setOffset(
                    daoCriteriaBuilder.getOffset().longValue()
                            + daoCriteriaBuilder.getLimit().longValue()
            );

            for (TeamRow teamRow : teamRows) {
                // Deleted teams get no channel listing, so their previous channel rows are never
                // passed to deleteTempLastSavepoint here.
                if (Objects.equals(teamRow.getStatus(), Status.DELETE)) {
                    getSessionFactory().info("Skip deleted team row: \"{}\"", teamRow);
                    continue;
                }
                backupChannels(teamRow);
            }
        } while (!teamRows.isEmpty());

        // The callback turns each leftover previous channel row into a DELETE row for this point
        // with a freshly generated id.
        OutlookUtil.writeRemainingAsDeleted(
                getSessionFactory(),
                pointRow,
                getSessionFactory().getDaoFactory().getChannelDao(),
                0,
                channelRow -> {
                    RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
                    // In stream repositories the stored channel blob is also reported removed, but
                    // only for channels whose id was not seen during this run's listing.
                    if (repositoryProvider.isStream(getSessionFactory())
                            && !this.activeChannelEIDs.contains(channelRow.getExternalId())) {
                        getSessionFactory().getPipeProvider().fileRemoved(getSessionFactory().getDaoFactory().getFileDao().getFile(
                                channelRow,
                                pointRow,
                                BlobPrefix.OFFICE365_TEAM_CHANNEL
                        ));
                    }
                    channelRow.generateId(getSessionFactory());
                    channelRow.setPointId(pointRow.getId());
                    channelRow.setStatus(Status.DELETE);
                },
                "channels"
        );
        // Same pass for metadata rows, matched on the external channel id, with the blob looked up
        // under the chat-message-pack prefix.
        OutlookUtil.writeRemainingAsDeleted(
                getSessionFactory(),
                pointRow,
                getSessionFactory().getDaoFactory().getChannelMetadataDao(),
                0,
                channelMetadataRow -> {
                    RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
                    if (repositoryProvider.isStream(getSessionFactory())
                            && !this.activeChannelEIDs.contains(channelMetadataRow.getExternalChannelId())) {
                        getSessionFactory().getPipeProvider().fileRemoved(getSessionFactory().getDaoFactory().getFileDao().getFile(
                                channelMetadataRow,
                                pointRow,
                                BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK
                        ));
                    }
                    channelMetadataRow.generateId(getSessionFactory());
                    channelMetadataRow.setPointId(pointRow.getId());
                    channelMetadataRow.setStatus(Status.DELETE);
                },
                "channelMetadata"
        );
    }

    private void backupChannels(TeamRow teamRow) {
        ChannelDao channelDao = getSessionFactory().getDaoFactory().getChannelDao();

        // Fetched once per team; convertChannels compares each channel's id against it to set the
        // primary flag.
        Channel primaryChannel = TeamsUtil.getPrimaryChannel(
                getSessionFactory(),
                teamRow.getExternalId()
        );

        GateCriteria criteria = Office365Util.createCriteriaBeta(
                String.join("/", "teams", teamRow.getExternalId(), "channels")
        ).setParam("$select", LIST_ALL_CHANNEL_FIELDS);

        // Each page from the gate is converted, compared and saved before the next is fetched,
        // with its own metadata list.
        IteratorGate<Channel> iterator = getSessionFactory().getGateFactory().getChannelGate().bind(criteria);
        while (iterator.hasNext()) {
            List<ChannelMetadataRow> channelMetadataRows = new ArrayList<>();

            List<Channel> channels = iterator.next();
            List<Channel> filteredChannels = TeamsUtil.filterAllowedForBackupChannels(channels);
            // A page without any allowed channel is skipped entirely, so its ids are not recorded
            // in activeChannelEIDs either.
            if (filteredChannels.isEmpty()) {
                continue;
            }
            // Ids must be recorded here, before convertChannels, because cleanDataAndGetBytes sets
            // each channel's id to null.
            channels.forEach(row -> activeChannelEIDs.add(row.getId()));

            List<RowWrapper<ChannelRow>> wrappers = convertChannels(pointRow, teamRow, filteredChannels, primaryChannel);

            if (pointRow.getType() == BackupType.INCREMENTAL) {
                // Previous rows are looked up by the external ids of this page only.
                List<ChannelRow> existRows = channelDao.getTempLastSavepoint(
                        wrappers.stream()
                                .map(RowWrapper::getRow)
                                .map(ChannelRow::getExternalId)
                                .collect(Collectors.toList())
                );
                getSessionFactory().info("Found \"{}\" channels!", existRows.size());
                // Previously deleted rows count as absent, so a channel that reappears is saved as
                // a new ACTIVE row rather than matched.
                existRows.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));
                getSessionFactory().info("Filtered result \"{}\" channels!", existRows.size());

                RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
                if (repositoryProvider.isStream(getSessionFactory())) {
                    Iterator<RowWrapper<ChannelRow>> wrapperIterator = wrappers.iterator();
                    while (wrapperIterator.hasNext()) {
                        RowWrapper<ChannelRow> wrapper = wrapperIterator.next();
                        // A wrapper whose checksum matches an existing row's is unchanged; any
                        // other wrapper stays in the list to be saved.
                        if (!RowUtils.contains(
                                existRows,
                                wrapper.getRow(),
                                ChannelRow.CHECKSUM_INDEX
                        )) {
                            continue;
                        }

                        // The unchanged channel is tied to its previous row by external id; with
                        // no such row the wrapper stays and is saved as new.
                        ChannelRow existedRow = existRows.stream()
                                .filter(n -> Objects.equals(
                                        n.getExternalId(),
                                        wrapper.getRow().getExternalId())
                                )
                                .findFirst()
                                .orElse(null);
                        if (existedRow == null) {
                            continue;
                        }

                        // Stream mode still writes the fresh blob, but against the previous row,
                        // so this point gets the file without a new channel row.
                        getSessionFactory()
                                .getDaoFactory()
                                .getFileDao()
                                .save(wrapper.getBlob(), pointRow, existedRow, BlobPrefix.OFFICE365_TEAM_CHANNEL);

                        // Metadata links to the previous row's id, and removing the wrapper keeps
                        // it out of the save, the MODIFY marking and the saved count.
                        channelMetadataRows.add(generateChannelMetadataRow(existedRow));
                        wrapperIterator.remove();
                    }
                } else if (repositoryProvider.isSaaS(getSessionFactory())) {
                    // SaaS takes the same matching path but writes no blob for unchanged channels.
                    Iterator<RowWrapper<ChannelRow>> wrapperIterator = wrappers.iterator();
                    while (wrapperIterator.hasNext()) {
                        RowWrapper<ChannelRow> wrapper = wrapperIterator.next();
                        if (!RowUtils.contains(
                                existRows,
                                wrapper.getRow(),
                                ChannelRow.CHECKSUM_INDEX
                        )) {
                            continue;
                        }

                        ChannelRow existedRow = existRows.stream()
                                .filter(n -> Objects.equals(
                                        n.getExternalId(),
                                        wrapper.getRow().getExternalId())
                                )
                                .findFirst()
                                .orElse(null);
                        if (existedRow == null) {
                            continue;
                        }

                        channelMetadataRows.add(generateChannelMetadataRow(existedRow));
                        wrapperIterator.remove();
                    }
                } else {
                    // Only stream and SaaS repositories are handled on incremental points; full
                    // points never reach this check.
                    throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
                }

                // From here wrappers hold only changed or new channels.
                getSessionFactory().info("Different checksum \"{}\" channels!", wrappers.size());
                // Differences are compared over the channel checksum columns, pairing rows by
                // external id.
                OutlookUtil.showDifference(
                        getSessionFactory(),
                        getSessionFactory().getDaoFactory().getChannelDao(),
                        existRows,
                        wrappers,
                        CHANNEL_CHECKSUM_INDEXES,
                        ChannelRow.EXTERNAL_ID_INDEX
                );

                // A remaining wrapper whose external id exists among previous rows is a changed
                // channel and becomes MODIFY; one with no match stays ACTIVE as new.
                wrappers.forEach(n -> {
                    if (RowUtils.contains(existRows, n.getRow(), ChannelRow.EXTERNAL_ID_INDEX))
                        n.getRow().setStatus(Status.MODIFY);
                });

                // Every non-deleted previous row of this page, unchanged or changed, is removed
                // from the temporary savepoint by id.
                channelDao.deleteTempLastSavepoint(existRows.stream().map(ChannelRow::getId).collect(Collectors.toList()));
            }

            // On full points this saves every allowed channel; on incremental points only changed
            // and new ones.
            for (RowWrapper<ChannelRow> channelWrapper : wrappers) {
                getSessionFactory().getDaoFactory().getFileDao().save(
                        channelWrapper.getBlob(),
                        pointRow,
                        channelWrapper.getRow(),
                        BlobPrefix.OFFICE365_TEAM_CHANNEL
                );
                channelMetadataRows.add(generateChannelMetadataRow(channelWrapper.getRow()));
            }
            getSessionFactory().info("Save \"{}\" channels!", wrappers.size());
            getSessionFactory().getDaoFactory().getChannelDao().saveTotal(
                    wrappers.stream().map(RowWrapper::getRow).collect(Collectors.toList())
            );

            // Processed size sums only the blobs of saved wrappers; unchanged channels add
            // nothing.
            long processedSize = wrappers.stream()
                    .mapToLong(n -> n.getBlob().length)
                    .sum();
            getSessionFactory().getProcessedSize().addAndGet(processedSize);
            // Processed counts allowed channels, saved counts written rows: a page with 4 allowed
            // channels of which 3 are unchanged adds 4 and 1.
            getSessionFactory().getDetailedChannels().getProcessedCount().addAndGet(filteredChannels.size());
            getSessionFactory().getDetailedChannels().getSavedCount().addAndGet(wrappers.size());

            // Holds one row per allowed channel of the page, whether it was matched to a previous
            // row or saved.
            getSessionFactory().getDaoFactory().getChannelMetadataDao().save(channelMetadataRows);
        }
    }

    private List<RowWrapper<ChannelRow>> convertChannels(PointRow pointRow, TeamRow teamRow,
                                                         List<Channel> channels, Channel primaryChannel) {
        List<RowWrapper<ChannelRow>> wrappers = new ArrayList<>();
        for (Channel channel : channels) {
            getSessionFactory().isAborted();

            // Each channel is converted to a row, then the fields the conversion does not supply
            // are filled in below.
            ChannelRow row = ApplicationContextProvider.getConversionService()
                    .convert(channel, ChannelRow.class);
            row.generateId(getSessionFactory());
            row.setTeamId(teamRow.getId());
            row.setPointId(pointRow.getId());
            row.setStatus(Status.ACTIVE);
            // Primary flag is an id comparison with the team's primary channel fetched in
            // backupChannels.
            row.setIsPrimaryChannel(channel.getId().equals(primaryChannel.getId()));
            // One drive-item lookup per channel, which can retry for many minutes on failures.
            row.setExternalDriveItemId(getExternalDriveItemId(teamRow.getExternalId(), channel.getId()));
            // The checksum is taken only after every column in CHANNEL_CHECKSUM_INDEXES is set;
            // computing it earlier would hash the unset values.
            row.setChecksum(RowUtils.checksum(row, CHANNEL_CHECKSUM_INDEXES));

            RowWrapper<ChannelRow> wrapper = new RowWrapper<>();
            wrapper.setRow(row);
            // The blob is built last because it nulls the channel id, which the lines above still
            // read.
            byte[] blob = cleanDataAndGetBytes(channel);
            wrapper.setBlob(blob);

            wrappers.add(wrapper);
        }
        return wrappers;
    }

    /**
     * Builds a fresh ACTIVE metadata row for this point, pointing at the given channel row's id
     * and external id.
     */
    private ChannelMetadataRow generateChannelMetadataRow(ChannelRow channelRow) {
        ChannelMetadataRow row = ChannelMetadataRow.me();
        row.generateId(getSessionFactory());
        row.setChannelId(channelRow.getId());
        row.setExternalChannelId(channelRow.getExternalId());
        row.setPointId(pointRow.getId());
        row.setStatus(Status.ACTIVE);
        row.setChecksum(RowUtils.checksum(row, CHANNEL_METADATA_CHECKSUM_INDEXES));
        return row;
    }

    private String getExternalDriveItemId(String teamExternalId, String channelExternalId) {
        int attempts = 0;
        // Uses the v1 endpoint teams/{team}/channels/{channel}/filesFolder, unlike the beta
        // endpoint used for listing.
        GateCriteria criteria = Office365Util.createCriteriaV1(
                String.join("/", "teams", teamExternalId, "channels", channelExternalId, "filesFolder")
        );
        DriveItem filesFolder = null;
        while (true) {
            try {
                filesFolder = getSessionFactory().getGateFactory().getDriveItemGate().get(criteria);
                break;
            } catch (CommonException ex) {
                // attempts runs 0 to 19 on the first twenty failures, each followed by a sleep of
                // Constants.MILLIS_IN_MINUTE, so the get is tried 21 times in all before the error
                // is examined.
                if (attempts++ < 20) {
                    CommonException.ignore(ex);
                    getSessionFactory().info("Retry attempt to get ExternalDriveItemId {} items info {}", criteria.getUri(), attempts);
                    ThreadUtils.sleep(Constants.MILLIS_IN_MINUTE);
                    continue;
                }
                // After the retries run out, a bad request yields a null drive item id, while any
                // other error propagates and stops the backup.
                if (TeamsUtil.isBadRequestException(ex)) {
                    break;
                } else {
                    throw ex;
                }
            }
        }
        if (Objects.isNull(filesFolder)) {
            getSessionFactory().info("Not exist DriveItem for channel \"{}\" (team: \"{}\")", channelExternalId, teamExternalId);
            return null;
        }
        getSessionFactory().info("Channel \"{}\" (team: \"{}\") has DriveItem: \"{}\"", channelExternalId, teamExternalId, filesFolder.getId());
        return filesFolder.getId();
    }

    /**
     * The id is left out of the stored blob, but the caller's Channel object is changed too, so
     * its id must be read before this call.
     */
    private byte[] cleanDataAndGetBytes(Channel channel) {
        channel.setId(null);
        return ByteUtils.bytes(channel);
    }
}
