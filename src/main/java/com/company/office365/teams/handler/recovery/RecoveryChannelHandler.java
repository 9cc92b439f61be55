/*
 * Restores one backed-up Teams channel into a target team. restoreData loads the channel's
 * recovery point, then restoreChannel either reuses a matching channel in the target team or
 * creates a new one with an adjusted name. When lastItem is set, it then restores the channel's
 * drive items, its tabs and its messages, in that order. Work runs in doHandle when asyncEnabled
 * is false, and in executeConcurrentProcess otherwise. The pointRow field is filled by restoreData
 * and read by prepareChannelItem, so channel creation only works after the point has been loaded.
 */
package com.company.office365.teams.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractHandler;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.handler.recovery.RecoveryDriveItemHandler;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.Channel;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

/**
 * Handler for one channel row; implementing ConcurrentHandler lets a worker run the restore
 * through executeConcurrentProcess instead of doHandle.
 */
public class RecoveryChannelHandler extends AbstractHandler<Channel, TeamsSessionFactory<?, ?>>
        implements ConcurrentHandler {

    /**
     * Name the target team already holds as its system channel; a source channel with this exact
     * (case-sensitive) name is created under GENERAL_CHANNEL_NEW_NAME instead.
     */
    private static final String GENERAL_CHANNEL_NAME = "General";
    /**
     * Also searched for by findTargetChannel, so a later recovery of a "General" source channel
     * reuses the channel an earlier recovery created.
     */
    private static final String GENERAL_CHANNEL_NEW_NAME = "General_NEW";

    private final String targetTeamEid;
    /**
     * Source team row handed to the message restore; restoreAllChannelFiles reads its own copy
     * from the DAO instead of using this field.
     */
    private final TeamRow sourceTeamRow;
    private final ChannelRow sourceChannelRow;
    /**
     * Queue passed on to every drive item and tab handler created here; this class never reads
     * from it.
     */
    private final BlockingQueue<RecoveryDriveItemHandler> recoveryQueue;
    private final boolean asyncEnabled;
    /**
     * Gates the content restore: when false, only the channel itself is found or created.
     */
    private final boolean lastItem;

    /**
     * Null until restoreData runs; prepareChannelItem needs it to read the saved channel blob.
     */
    private PointRow pointRow;

    /**
     * Creates a handler that restores a source channel into the target team.
     *
     * @param targetTeamEid           team external id
     * @param sourceTeamRow           recovery team row
     * @param sourceChannelRow        recovery channel row
     * @param recoveryQueue           the common writes queue
     * @param asyncEnabled            marker to parallel handling
     * @param lastItem                marker is last handled item
     */
    public RecoveryChannelHandler(String targetTeamEid, TeamRow sourceTeamRow, ChannelRow sourceChannelRow,
                                  BlockingQueue<RecoveryDriveItemHandler> recoveryQueue,
                                  boolean asyncEnabled, boolean lastItem) {
        this.targetTeamEid = targetTeamEid;
        this.sourceTeamRow = sourceTeamRow;
        this.sourceChannelRow = sourceChannelRow;
        this.recoveryQueue = recoveryQueue;
        this.asyncEnabled = asyncEnabled;
        this.lastItem = lastItem;
    }

    @Override
    protected Channel doHandle() {
        // In async mode the restore happens later in executeConcurrentProcess, so the synchronous
        // call restores nothing and returns null.
        if (asyncEnabled) {
            return null;
        }
        return restoreData();
    }

    @Override
    public boolean asyncEnabled() {
        return asyncEnabled;
    }

    @Override
    public void executeConcurrentProcess() {
        // Same work as the synchronous path; the restored channel returned by restoreData is
        // discarded here.
        restoreData();
    }

    private Channel restoreData() {
        // Only the id is set, so the DAO looks the point up by the channel row's point id.
        PointRow pointFilter = new PointRow();
        pointFilter.setId(sourceChannelRow.getPointId());

        pointRow = getSessionFactory().getDaoFactory().getPointDao().get(pointFilter);
        // A missing point stops the restore before any remote call is made, because the saved
        // channel blob cannot be read without it.
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received \"%s\".", sourceChannelRow.getPointId());
        }

        // find channel target
        Channel targetChannel = restoreChannel();
        String targetChannelEid = targetChannel.getId();

        // Restores files first, then tabs with restoreOnlyTabs false, then messages; each step
        // uses the target channel id resolved above.
        if (lastItem) {
            // recovery channel drive items
            restoreAllChannelFiles(targetChannel, recoveryQueue);

            // recovery channel tabs
            restoreAllTabs(getSessionFactory(), sourceChannelRow.getId(),
                    targetTeamEid, targetChannelEid, false, recoveryQueue);

            // recovery all tread/messages
            restoreAllChatMessages(getSessionFactory(), sourceTeamRow,
                    sourceChannelRow, targetTeamEid, targetChannel.getId());
        }
        return targetChannel;
    }

    /**
     * Resolves the destination channel; an existing channel is returned as is, with no rename and
     * no update from the backup.
     */
    private Channel restoreChannel() {
        getSessionFactory().debug("Recovery channel: id: \"{}\" => \"{}\" => \"{} ({})\"",
                sourceChannelRow.getId(), sourceChannelRow.getExternalId(),
                sourceChannelRow.getDisplayName(), sourceChannelRow.getDescription());

        Channel channel = findTargetChannel();
        String newChannelName = sourceChannelRow.getDisplayName();

        // Any channel found by id or by one of the name variants counts as the destination, so its
        // contents are restored into it.
        if (Objects.nonNull(channel)) {
            getSessionFactory()
                    .info("Destination channel exists \"{}\"->\"{}\"!", channel.getId(), channel.getDisplayName());
            getSessionFactory()
                    .debug("Found destination channel: \"{}\"", channel.toString());
            return channel;
        }

        getSessionFactory().info("Destination channel NOT exists!");

        // Colons are replaced before creating, e.g. "Q1: Plan" becomes "Q1- Plan";
        // findTargetChannel searches this same corrected name, so a repeat recovery finds the
        // channel instead of creating another.
        if (newChannelName.contains(":")) {
            String changedChannelName = getCorrectedChannelName(newChannelName);
            getSessionFactory()
                    .info("Source channel name was renamed: \"{}\" => \"{}\" to avoid invalid symbols",
                            newChannelName, changedChannelName);
            newChannelName = changedChannelName;
        } else if (isGeneralSourceChannel()) {
            getSessionFactory()
                    .info("Source channel name was renamed: \"{}\" => \"{}\" to avoid reserved system channel name",
                            newChannelName, GENERAL_CHANNEL_NEW_NAME);
            newChannelName = GENERAL_CHANNEL_NEW_NAME;
        }

        Channel createdChannel = createChannel(newChannelName);
        getSessionFactory().debug("Created channel: \"{}\"", createdChannel.toString());
        return createdChannel;
    }

    /**
     * Search order: external id lookup, then exact display name ignoring case, then the
     * colon-corrected name, then GENERAL_CHANNEL_NEW_NAME for a "General" source; later steps run
     * only while nothing is found, and null means every step failed.
     */
    private Channel findTargetChannel() {
        Channel targetChannel = null;
        boolean isSetNewTargetChannel = false;
        String externalId = sourceChannelRow.getExternalId();

        // custom recovery uses the selected target channel
        if (RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory())) == RecoveryType.CUSTOM) {
            externalId = TeamsUtil.getTargetChannelEid(getSessionFactory());
            isSetNewTargetChannel = externalId != null;
        }

        if (externalId != null) {
            getSessionFactory().info("Search channel by eid \"{}\"", externalId);
            try {
                // Path has the form teams/{targetTeamEid}/channels/{externalId} and goes through
                // beta criteria.
                String channelPath =
                        String.join("/", "teams", targetTeamEid,
                                "channels", externalId);
                targetChannel = getSessionFactory().getGateFactory()
                        .getChannelGate().get(Office365Util.createCriteriaBeta(channelPath));
            } catch (CommonException ex) {
                // Non-"not found" errors always propagate. A "not found" on the source id is
                // swallowed so name search can follow, but a missing user-selected target is
                // reported as OBJECT_NOT_FOUND and never falls back to a name match.
                if (!TeamsUtil.isItemNotFoundException(ex)) {
                    throw ex;
                } else if (isSetNewTargetChannel) {
                    String errorDescription = String.format("Destination channel with guid \"%s\" not found " +
                            "by team guid \"%s\".", externalId, targetTeamEid);
                    throw CommonException.newBuilder()
                            .setId(PrimaryProtocolExtender.ErrorCode.OBJECT_NOT_FOUND.getCode())
                            .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                            .setMessage(errorDescription)
                            .setDescription(errorDescription)
                            .build();
                }
            }
        }

        if (Objects.isNull(targetChannel)) {
            getSessionFactory().info("Search channel by name \"{}\"", sourceChannelRow.getDisplayName());
            targetChannel = findChannelByName(sourceChannelRow.getDisplayName());
            if (targetChannel == null) {
                getSessionFactory().info("Channel with name \"{}\" not found", sourceChannelRow.getDisplayName());
            }
        }

        // Covers channels created by an earlier recovery under the colon-corrected name, e.g.
        // source "A:B" is searched as "A-B".
        if (Objects.isNull(targetChannel) && sourceChannelRow.getDisplayName().contains(":")) {
            String searchChannelName = getCorrectedChannelName(sourceChannelRow.getDisplayName());
            getSessionFactory().info("Search channel by corrected name \"{}\"", searchChannelName);
            targetChannel = findChannelByName(searchChannelName);
            if (targetChannel == null) {
                getSessionFactory().info("Channel with name \"{}\" not found", searchChannelName);
            }
        }
        if (Objects.isNull(targetChannel) && isGeneralSourceChannel()) {
            targetChannel = findChannelByName(GENERAL_CHANNEL_NEW_NAME);
            if (targetChannel == null) {
                getSessionFactory().info("Channel with name \"{}\" not found", GENERAL_CHANNEL_NEW_NAME);
            }
        }
        return targetChannel;
    }

    private boolean isGeneralSourceChannel() {
        return GENERAL_CHANNEL_NAME.equals(sourceChannelRow.getDisplayName());
    }

    /**
     * Walks the target team's channel list page by page through the iterator gate and returns the
     * first channel whose display name matches ignoring case; later pages are not fetched once a
     * match is found, and null is returned after the last page.
     */
    private Channel findChannelByName(String channelName) {
        String channelsPath = String.join("/", "teams", targetTeamEid,
                "channels");
        IteratorGate<Channel> iteratorGate =
                getSessionFactory().getGateFactory().getChannelGate()
                        .bind(Office365Util.createCriteriaBeta(channelsPath));
        while (iteratorGate.hasNext()) {
            List<Channel> channels = iteratorGate.next();
            for (Channel channel : channels) {
                if (channelName.equalsIgnoreCase(channel.getDisplayName())) {
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * Posts a channel built from the backup to teams/{targetTeamEid}/channels and, on success,
     * increments the processed count of detailed channels. Failures are mapped: the channel limit
     * becomes EXCEED_COUNT_CHANNELS, and a duplicate name is either retried under a renamed name
     * or raised as NOT_ALLOWED. Every other error is rethrown unchanged.
     */
    private Channel createChannel(String newChannelName) {
        Channel channelRestoreItem = prepareChannelItem(newChannelName);

        String createPath = String.join("/", "teams", targetTeamEid,
                "channels");
        GateCriteria criteria = Office365Util.createCriteriaBeta(createPath)
                .setReadTimeout(((int) Constants.MILLIS_IN_MINUTE))
                .setBody(channelRestoreItem, BodyFormat.OBJECT);
        try {
            getSessionFactory().debug("Try to create new channel: \"{}\"", channelRestoreItem.toString());
            Channel createdChannel = getSessionFactory().getGateFactory().getChannelGate().create(criteria);
            getSessionFactory().getDetailedChannels().getProcessedCount().incrementAndGet();
            return createdChannel;
        } catch (CommonException ex) {
            // handle limitation other allowed channels (1000)
            if (TeamsUtil.isExceedAllowedCountChannels(ex)) {
                CommonException.ignore(ex);
                String message = "The total number of channels exceeds the Microsoft limitation of 1000 " +
                        "channels per team.";
                throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.TEAMS_EXCEED_COUNT_CHANNELS.getCode())
                        .setCode(ExceptionCode.EXCEED_COUNT_CHANNELS)
                        .setMessage(message)
                        .setDescription(message)
                        .build();
            } else if (TeamsUtil.isDuplicateChannelNameException(ex) &&
                    TeamsUtil.isNeedRenameDeletedChannels(getSessionFactory())) {
                CommonException.ignore(ex);
                // Appends the recovery suffix while keeping the name within
                // MAX_TEAM_CHANNEL_LENGTH, then replaces colons again, so the retried name follows
                // the same rule as a first attempt.
                String restoredChannelName = Office365Util.rename(newChannelName, getRecoveredChannelSuffix(), TeamsUtil.MAX_TEAM_CHANNEL_LENGTH);
                restoredChannelName = getCorrectedChannelName(restoredChannelName);
                getSessionFactory().info("Channel with name \"{}\" kept in list of deleted in target team. " +
                                "Try to create channel with new name \"{}\" to avoid conflict.",
                        newChannelName, restoredChannelName);
                // The retry goes through this same error handling, so a further failure is mapped
                // in the same way.
                return createChannel(restoredChannelName);
            } else if (TeamsUtil.isDuplicateChannelNameException(ex)) {
                CommonException.ignore(ex);
                String errorDescription = String.format("Microsoft does not allow to create the channel \"%s\" " +
                                "because a deleted channel with same name already exists. You can manually restore" +
                                " (and rename and delete again if you need to restore only to new channel) the" +
                                " deleted channel \"%s\" in the Team's settings (\"Manage Team\" > \"Channels\"" +
                                " > \"Deleted\").", sourceChannelRow.getDisplayName(),
                        sourceChannelRow.getDisplayName());
                throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
                        .setCode(ExceptionCode.NOT_ALLOWED)
                        .setMessage(errorDescription)
                        .setDescription(errorDescription)
                        .build();
            }
            throw ex;
        }
    }

    /**
     * Builds a suffix of month, day, two-digit year, a literal T, hours and minutes, wrapped as
     * "(R ...)"; precision is one minute.
     */
    private String getRecoveredChannelSuffix() {
        return String.format("(R %s)", DatetimeUtils
                .format(DatetimeUtils.now(), "MMddyy 'T' HHmm"));
    }

    /**
     * Reads the channel as saved in the recovery point's blob, using the V3 layout when
     * SessionUtil reports it for that point. Only description, membership type,
     * favorite-by-default and moderation settings are copied; the display name comes from the
     * argument.
     */
    private Channel prepareChannelItem(String newChannelName) {
        Channel savedChannel = getSessionFactory().getDaoFactory().getFileDao().
                read(sourceChannelRow, pointRow, Channel.class,
                        SessionUtil.isV3(getSessionFactory(), pointRow),
                        BlobPrefix.OFFICE365_TEAM_CHANNEL);

        Channel channel = new Channel();
        channel.setDisplayName(newChannelName);
        channel.setDescription(savedChannel.getDescription());
        channel.setMembershipType(savedChannel.getMembershipType());
        channel.setFavoriteByDefault(savedChannel.isFavoriteByDefault());
        channel.setModerationSettings(savedChannel.getModerationSettings());
        return channel;
    }

    /**
     * Two independent parts. For the primary channel, team drive items outside any channel folder
     * go to the root of the target team drive. Then, when the source channel has its own folder,
     * that folder's contents go to the matching folder in the target channel.
     */
    private void restoreAllChannelFiles(Channel targetChannel, BlockingQueue<RecoveryDriveItemHandler> recoveryQueue) {
        // Every lookup below uses the savepoint the recovery was started from, not the channel
        // row's own point.
        PointRow currentSP = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        if (sourceChannelRow.getIsPrimaryChannel()) {
            getSessionFactory().info("Start recovery all not channel's drive items");
            // Shadows the field of the same name with a fresh DAO read by the channel's team id,
            // which supplies the team row id and drive id.
            TeamRow sourceTeamRow = getSessionFactory().getDaoFactory().getTeamDao().get(sourceChannelRow.getTeamId());
            String teamDriveEid = TeamsUtil.getTeamDrive(getSessionFactory(), targetTeamEid).getId();
            String targetDrivePath = String.join("/", "drives", teamDriveEid);

            List<DriveItemRow> notChannelDriveItems =
                    TeamsUtil.getPrimaryChannelDriveItems(getSessionFactory(), currentSP, sourceTeamRow.getId(),
                            sourceTeamRow.getDriveId());
            // The channel's own folder is removed from the list here, because the second part of
            // this method restores its contents.
            if (sourceChannelRow.getExternalDriveItemId() != null) {
                notChannelDriveItems = notChannelDriveItems
                        .stream()
                        .filter(driveItem -> !Objects.equals(sourceChannelRow.getExternalDriveItemId(),
                                driveItem.getExternalId()))
                        .collect(Collectors.toList());
            }
            // Blob preparation covers only non-container rows, since folders carry no content; the
            // handler loop below still covers folders too.
            List<DriveItemRow> notChannelFiles = notChannelDriveItems
                    .stream()
                    .filter(di -> !di.isContainer())
                    .collect(Collectors.toList());
            // Skipped for an empty list, so no blob work runs when the team drive has no loose
            // files.
            if (!notChannelFiles.isEmpty()) {
                OneDriveUtil.prepareBlobsForRows(getSessionFactory(), notChannelFiles, currentSP);
            }

            for (DriveItemRow driveItemRow : notChannelDriveItems) {
                RecoveryDriveItemHandler handler =
                        new RecoveryDriveItemHandler(driveItemRow, targetDrivePath, "root", true, recoveryQueue);
                handleChild(handler);
            }
        }

        // Finds or creates the target channel folder, and uses its drive and item ids as the
        // destination for the restored items.
        if (sourceChannelRow.getExternalDriveItemId() != null) {
            getSessionFactory().info("Start recovery all channel's drive items");
            DriveItem targetChannelRootFolder =
                    TeamsUtil.findOrCreateChannelFolder(getSessionFactory(), targetTeamEid, targetChannel.getId(),
                            targetChannel.getDisplayName());
            String targetDriveEid = targetChannelRootFolder.getParentReference().getDriveId();
            String targetDrivePath = String.join("/", "drives", targetDriveEid);
            String targetDriveItemEid = targetChannelRootFolder.getId();

            DriveItemRow channelRootFolderRow = getSessionFactory().getDaoFactory().getDriveItemDao()
                    .getByExternalDriveItemId(currentSP, sourceChannelRow.getExternalDriveItemId());
            // A missing source folder row in the savepoint is only logged, and the channel restore
            // continues without files.
            if (channelRootFolderRow != null) {
                TeamsUtil.restoreChannelDriveItems(getSessionFactory(), currentSP, channelRootFolderRow.getId(),
                        targetDrivePath, targetDriveItemEid, recoveryQueue);
            } else {
                getSessionFactory().info("Can't find folder for channel: id=\"{}\", name: \"{}\", drive eid:  \"{}\"",
                        sourceChannelRow.getExternalId(), sourceChannelRow.getDisplayName(),
                        sourceChannelRow.getExternalDriveItemId());
            }
        }
    }

    /**
     * Shared by other handlers, which is why it is static and takes its context as arguments. The
     * filter combines a status condition built from Status.DELETE, the ids of all parent points of
     * the current savepoint, and the source channel id.
     */
    public static void restoreAllTabs(TeamsSessionFactory<?, ?> sessionFactory, String sourceChannelId,
                                      String targetTeamEid, String targetChannelEid, boolean restoreOnlyTabs,
                                      BlockingQueue<RecoveryDriveItemHandler> recoveryQueue) {
        PointRow currentSP = RepositoryUtil.getSourceSavepoint(sessionFactory);

        TabRow tabFilter = new TabRow();
        tabFilter.setColumnValue(TabRow.STATUS_INDEX, Condition.create(Status.DELETE));
        tabFilter.setColumnValue(TabRow.POINT_ID_INDEX,
                sessionFactory.getDaoFactory().getPointDao().getAllParentIds(currentSP.getId()));
        tabFilter.setChannelId(sourceChannelId);

        List<TabRow> tabRows;
        // Pages of 100 rows at offsets 0, 100, 200 and so on; the loop ends at the first empty
        // page, so 250 tabs take three full or partial reads plus one empty read.
        DaoCriteria.Builder criteria = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(100);
        do {
            tabRows =
                    sessionFactory.getDaoFactory()
                            .getTabDao()
                            .getRecursive(tabFilter, criteria);
            // The offset advances right after each read, so the next iteration fetches the
            // following page whatever happens to the current one.
            criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());
            // Also logs the final empty page as zero tabs.
            sessionFactory.info("Will be recovered \"{}\" tabs", tabRows.size());
            if (!tabRows.isEmpty()) {
                // Blobs for the page are prepared in one batch before its handlers run.
                RepositoryUtil.prepareBlobsForRows(sessionFactory, tabRows, currentSP,
                        BlobPrefix.OFFICE365_TEAM_CHANNEL_TAB);
            }
            for (TabRow tabRow : tabRows) {
                RecoveryTabHandler tabHandler =
                        new RecoveryTabHandler(targetTeamEid, targetChannelEid, tabRow,
                                restoreOnlyTabs && tabRows.size() == 1, recoveryQueue);
                Handler.handle(tabHandler, sessionFactory);
            }
        } while (!tabRows.isEmpty());
    }

    /**
     * Runs a RecoveryChatMessageHandler synchronously through Handler.handle for the whole
     * channel.
     */
    public static void restoreAllChatMessages(TeamsSessionFactory<?, ?> sessionFactory,
                                              TeamRow sourceTeamRow, ChannelRow sourceChannelRow,
                                              String targetTeamEid, String targetChannelEid) {
        Handler
                .handle(new RecoveryChatMessageHandler(sourceTeamRow, sourceChannelRow, targetTeamEid,
                        targetChannelEid), sessionFactory);
    }

    /**
     * Replaces every colon, not just the first, with a hyphen; names without colons come back
     * unchanged.
     */
    private String getCorrectedChannelName(String channelName) {
        return channelName.replace(":", "-");
    }
}
