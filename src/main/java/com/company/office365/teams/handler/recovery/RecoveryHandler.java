/*
 * Restores Teams content from a backup point into target teams and channels, first checking that
 * the OAuth token holds nine Teams, Group and Files permissions. It starts two pools of worker
 * threads that drain bounded queues of channel and drive item handlers, then walks every export
 * path on the calling thread. Each path splits into a team vid, an optional channel vid and deeper
 * item vids. Teams and channels are resolved to target ids once and cached, and deeper items are
 * dispatched by vid prefix. Chat message exports are set aside in a team, channel and message tree
 * and restored after all other exports.
 */
package com.company.office365.teams.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.DetailedInfo;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandleProcessor;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.handler.recovery.RecoveryDriveItemHandler;
import com.company.office365.teams.dao.TeamDao;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.Channel;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RecoveryHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {

    /**
     * Maps a source team id (not the vid) to the target team id returned by RecoveryTeamHandler,
     * so a team named by several paths is handled only once per run.
     */
    private final Map<String, String> targetTeamEids = new HashMap<>();
    /**
     * Keyed by source channel id alone, without the team, so a channel id seen again always maps
     * to the target channel found the first time.
     */
    private final Map<String, String> targetChannelEids = new HashMap<>();
    /**
     * Filled while exports are classified, before any path is walked, and read only by
     * processRecoverySelectedChatMessages at the end of recover.
     */
    private final TeamData recoveryMessageData = new TeamData();

    /**
     * Holds "drives/<team drive id>" once built by initTargetDrivePathInfo; reset to null for
     * every path that has a channel, so each path looks up the drive of its own target team.
     */
    private String targetDrivePath;
    /**
     * Target id of the last drive item restored on the current path; the next drive item on that
     * path is restored beneath it, rebuilding nested folders one level at a time.
     */
    private String targetDriveItemEid;

    /**
     * Number of exports left after chat message exports are removed; a value of exactly 1 is
     * passed as a flag to tab and all-tabs restores.
     */
    private int countRecoveryObjects;

    /**
     * Team of the most recent getTargetTeamEid call; channel, drive and message steps read it, so
     * they must run after the team of their path is looked up.
     */
    private TeamRow sourceTeamRow;

    /**
     * Set in init, so init must run before voidHandle.
     */
    private PointRow pointRow;

    /**
     * Number of drive item worker threads started by createRecoveryDriveItemHandlers, 30 unless
     * configured.
     */
    private final int recoveryConcurrentCount = ApplicationContextProvider.getIntProperty("odRecoveryConcurrentCount", 30);

    /**
     * Declared above the queue it sizes; field initializers run in textual order, and moving it
     * below would make the queue's initializer an illegal forward reference.
     */
    private final int recoveryDriveItemQueueCapacity =
            (int) ApplicationContextProvider.getProperty("teams.recovery.file.queue.capacity", int.class, 1000);

    /**
     * One queue is shared by all drive item workers and by every handler that receives it below;
     * its capacity defaults to 1000 entries.
     */
    private final BlockingQueue<RecoveryDriveItemHandler> recoveryDriveItemQueue =
            new LinkedBlockingQueue<>(recoveryDriveItemQueueCapacity);

    /**
     * Number of channel worker threads, 6 unless configured.
     */
    private final int recoveryChannelConcurrentProcessCount =
            (int) ApplicationContextProvider.getProperty("teams.recovery.channel.concurrent.process.count", int.class, 6);

    private final int recoveryChannelQueueCapacity =
            (int) ApplicationContextProvider.getProperty("teams.recovery.channel.queue.capacity", int.class, 1000);

    /**
     * Drained by the channel worker pool; this class only hands it to RecoveryTeamHandler and
     * never adds to it directly.
     */
    private final BlockingQueue<RecoveryChannelHandler> recoveryChannelQueue =
            new LinkedBlockingQueue<>(recoveryChannelQueueCapacity);

    @Override
    public void init(TeamsSessionFactory<?, ?> sessionFactory) {
        super.init(sessionFactory);

        // Reuses the Outlook recovery handler's static lookup to get the backup point row from the
        // session factory.
        this.pointRow = com.company.office365.outlook.handler.recovery.RecoveryHandler.getPointRow(sessionFactory);
    }

    @Override
    protected void voidHandle() {
        OAuth2Gate<TokenInfo> oAuth2Gate = getSessionFactory().getGateFactory().getOAuth2Gate();

        // All nine scopes must be granted; a single missing one fails with NOT_ENOUGH_PERMISSION
        // before any worker thread is started.
        if (!(oAuth2Gate.hasPermission("TeamSettings.ReadWrite.All")
                && oAuth2Gate.hasPermission("TeamsAppInstallation.ReadWriteAndConsentForTeam.All")
                && oAuth2Gate.hasPermission("TeamMember.ReadWrite.All")
                && oAuth2Gate.hasPermission("Channel.Create")
                && oAuth2Gate.hasPermission("ChannelSettings.ReadWrite.All")
                && oAuth2Gate.hasPermission("TeamsTab.ReadWrite.All")
                && oAuth2Gate.hasPermission("TeamworkTag.ReadWrite.All")
                && oAuth2Gate.hasPermission("Group.ReadWrite.All")
                && oAuth2Gate.hasPermission("Files.ReadWrite.All"))
        ) throw CommonException.newBuilder()
                .setId(PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode())
                .setMessage("The client doesn't have permissions to modify Teams info.")
                .build();

        // Checked before the pools start, so a rejected export run leaves no threads behind.
        if (RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory())) == RecoveryType.EXPORT) {
            throw CommonException.build("Unsupported recovery type!");
        }

        // Each pool gets its own flag, set only in the finally block below once recover has
        // returned or thrown.
        final AtomicBoolean finishedChannel = new AtomicBoolean(false);
        final List<Future<?>> channelFutures = createRecoveryChannelHandlers(finishedChannel);

        final AtomicBoolean finishedDriveItems = new AtomicBoolean(false);
        final List<Future<?>> driveItemFutures = createRecoveryDriveItemHandlers(finishedDriveItems);

        // Recovery runs on the calling thread while the pools consume queued handlers; the finally
        // block stops and joins the workers even when recover throws.
        try {
            recover();
        } finally {
            // The channel pool is closed and joined first because channel handlers receive the
            // drive item queue and could still add work to it; closing the drive pool first could
            // leave items unprocessed.
            finishedChannel.set(true);
            getSessionFactory().info("Waiting finished channel recovery handlers...");
            ThreadUtils.waitCompleteFutures(channelFutures);
            finishedDriveItems.set(true);
            getSessionFactory().info("Waiting finished drive item recovery handlers...");
            ThreadUtils.waitCompleteFutures(driveItemFutures);

            // Logs the discovered, processed and saved counters after both pools are joined, so
            // they include the workers' results.
            logDebugInfo();
        }
    }

    private void recover() {
        // Starts a fresh OLR result for this run, tagged with a random UUID helper value.
        getSessionFactory().getStatus().setOlr(PrimaryProtocol.Status.OlrResults.newBuilder().setHelper(StringUtils.uuid()));

        // Drive exports come first, then other exports; chat message exports are absent, so
        // countRecoveryObjects does not count them.
        final List<OlrProtocol.ExchangeExport> exchangeExports = getReorderedAndClearedExchangeExports();
        countRecoveryObjects = exchangeExports.size();
        for (OlrProtocol.ExchangeExport exchangeExport : exchangeExports) {
            for (String pathToItem : exchangeExport.getObjectsList()) {
                // Leading slashes are stripped so the split below does not yield an empty first
                // segment; "//a/b" becomes "a/b".
                while (pathToItem.startsWith("/")) {
                    pathToItem = pathToItem.substring(1);
                }
                // An empty path means the whole point; the last row returned by getRecursiveFull
                // becomes the team, and its vid replaces the path.
                if (StringUtils.isEmpty(pathToItem)) {
                    // We restore whole Teams point
                    List<TeamRow> teamRows = getSessionFactory().getDaoFactory().getTeamDao()
                            .getRecursiveFull(pointRow, TeamDao.EMPTY_CRITERIA);
                    if (teamRows.isEmpty()) {
                        throw CommonException.build("Cannot detect team for recovery process");
                    }
                    TeamRow teamRow = teamRows.get(teamRows.size() - 1);
                    pathToItem = teamRow.toVid();
                }

                // A path of team T, channel C and items D1 and D2 gives teamVid T, channelVid C
                // and remaining items D1 and D2; each lastItem flag is true only when nothing
                // follows that segment.
                List<String> vIds = Stream.of(pathToItem.split("/")).collect(Collectors.toList());
                String teamVid = vIds.remove(0);
                String targetTeamEid = getTargetTeamEid(teamVid, vIds.isEmpty());
                if (!vIds.isEmpty()) {
                    String channelVid = vIds.remove(0);
                    String targetChannelEid = getTargetChannelEid(targetTeamEid, channelVid, vIds.isEmpty());
                    // Reset per path so drive state from an earlier path, possibly of another
                    // team, is not reused.
                    targetDrivePath = null;
                    targetDriveItemEid = null;
                    if (!vIds.isEmpty()) {
                        for (String vId : vIds) {
                            // Items are processed in order so each drive item nests under the
                            // previous one; lastItem compares by value, so any element equal to
                            // the final vid also gets true.
                            process(vId, targetTeamEid, targetChannelEid, Objects.equals(vId, vIds.get(vIds.size() - 1)));
                        }
                    }
                }
            }
        }

        // Runs after all other exports so teams and channels they created are reused from the
        // caches instead of being recovered again.
        processRecoverySelectedChatMessages();
    }

    private List<OlrProtocol.ExchangeExport> getReorderedAndClearedExchangeExports() {
        final List<OlrProtocol.ExchangeExport> result = new ArrayList<>();
        final List<OlrProtocol.ExchangeExport> listWithDriveItems = new ArrayList<>();
        final List<OlrProtocol.ExchangeExport> listOtherItems = new ArrayList<>();
        for (OlrProtocol.ExchangeExport exchangeExport : ProtobufUtil.getExports(getSessionFactory())) {
            boolean containsDrives = false;
            boolean containsMessages = false;
            for (String pathToItem : exchangeExport.getObjectsList()) {
                // The scan stops at the first path naming drives or chat messages, so the order of
                // paths inside an export decides its class.
                if (pathToItem.contains("Office365Drives") || pathToItem.contains("Office365DriveItems")) {
                    containsDrives = true;
                    break;
                }
                if (pathToItem.contains("Office365ChatMessages")) {
                    containsMessages = true;
                    break;
                }
            }
            // Drive exports go first; chat message exports are collected separately and left out of the result
            if (containsDrives) {
                listWithDriveItems.add(exchangeExport);
            } else if (containsMessages) {
                // Chat message exports are recorded for the later pass and never reach the result
                // list.
                prepareChatMessageItemPaths(exchangeExport);
            } else {
                listOtherItems.add(exchangeExport);
            }
        }
        result.addAll(listWithDriveItems);
        result.addAll(listOtherItems);
        return result;
    }

    /**
     * Every non-empty path must have at least team and channel segments; with fewer, the second
     * remove(0) throws IndexOutOfBoundsException.
     */
    private void prepareChatMessageItemPaths(OlrProtocol.ExchangeExport exchangeExport) {
        for (String pathToItem : exchangeExport.getObjectsList()) {
            while (pathToItem.startsWith("/")) {
                pathToItem = pathToItem.substring(1);
            }
            if (StringUtils.isEmpty(pathToItem)) continue;

            List<String> vIds = Stream.of(pathToItem.split("/")).collect(Collectors.toList());
            String teamVid = vIds.remove(0);
            ChannelData channelData = recoveryMessageData.getChannels(teamVid);
            String channelVid = vIds.remove(0);
            ChatMessageData chatMessageData = channelData.getMessages(channelVid);
            // Only the first chat message vid on a path is recorded; later segments are ignored,
            // and duplicate ids collapse in the set.
            for (String vId : vIds) {
                String prefix = RowUtils.getVidPrefix(vId);
                if (Objects.equals("Office365ChatMessages", prefix)) {
                    String messageId = RowUtils.getVidId(vId);
                    chatMessageData.addChatMessageId(messageId);
                    break;
                }
            }
        }
    }

    /**
     * Results are cached by source team id, so each team is recovered once per run. sourceTeamRow
     * is assigned on every lookup, so that the items of the path read their own team.
     */
    private String getTargetTeamEid(String teamVid, boolean lastItem) {
        String teamId = RowUtils.getVidId(teamVid);
        String teamPrefix = RowUtils.getVidPrefix(teamVid);
        if (!Objects.equals("Office365Teams", teamPrefix))
            throw CommonException.unsupported(String.format("Invalid team vid value: \"%s\"", teamVid));

        sourceTeamRow = getSessionFactory().getDaoFactory().getTeamDao().get(teamId);
        if (Objects.isNull(sourceTeamRow)) throw CommonException.build("Team not found");
        // Overwrites the session's "Office365Teams" cached value on every call, so later reads see
        // the team of the current path.
        getSessionFactory().putCachedValue("Office365Teams", sourceTeamRow);

        if (!targetTeamEids.containsKey(teamId)) {
            RecoveryTeamHandler handler = new RecoveryTeamHandler(
                    sourceTeamRow,
                    recoveryDriveItemQueue,
                    recoveryChannelQueue,
                    lastItem);
            // The lastItem flag matters only on the first lookup of a team; later paths that end
            // at the same team reuse the cached id and do not run the handler again.
            String targetTeamEid = handleChild(handler);
            targetTeamEids.put(teamId, targetTeamEid);
        }

        return targetTeamEids.get(teamId);
    }

    private String getTargetChannelEid(String targetTeamEid, String channelVid, boolean lastItem) {
        String channelId = RowUtils.getVidId(channelVid);
        String channelPrefix = RowUtils.getVidPrefix(channelVid);
        if (!Objects.equals("Office365TeamChannels", channelPrefix))
            throw CommonException.unsupported(String.format("Invalid channel vid value: \"%s\"", channelVid));

        // As with teams, lastItem from the first path naming this channel decides how the channel
        // is restored.
        if (!targetChannelEids.containsKey(channelId)) {
            ChannelRow sourceChannelRow = getSessionFactory().getDaoFactory().getChannelDao()
                    .get(channelId);
            if (Objects.isNull(sourceChannelRow)) throw CommonException.build("Channel not found");

            // Runs the channel handler inline rather than through the channel queue, because its
            // target id is needed before the path's items can be placed.
            Channel targetChannel = handleChild(new RecoveryChannelHandler(
                    targetTeamEid,
                    sourceTeamRow,
                    sourceChannelRow,
                    recoveryDriveItemQueue,
                    false,
                    lastItem));

            targetChannelEids.put(channelId, targetChannel.getId());
        }

        return targetChannelEids.get(channelId);
    }

    /**
     * Dispatches one item vid by prefix; a missing drive item or tab row, an unknown prefix, or an
     * OutlookFolders id without a known synthetic prefix ends in the "Unknown identifier"
     * exception.
     */
    private void process(String vId, String targetTeamEid, String targetChannelEid, boolean lastItem) {
        String id = RowUtils.getVidId(vId);
        String prefix = RowUtils.getVidPrefix(vId);

        if (Objects.equals("OutlookFolders", prefix)) {
            // Synthetic folder ids carry the source channel id after the marker prefix, which
            // substring removes; as a middle segment of a path the folder does nothing.
            if (id.startsWith("fake_team_tabs_folder_id_")) {
                String sourceChannelId = id.substring("fake_team_tabs_folder_id_".length());
                if (lastItem) {
                    RecoveryChannelHandler.restoreAllTabs(getSessionFactory(), sourceChannelId, targetTeamEid, targetChannelEid, countRecoveryObjects == 1, recoveryDriveItemQueue);
                }
                return;
            }
            if (id.startsWith("fake_team_messages_folder_id_")) {
                String sourceChannelId = id.substring("fake_team_messages_folder_id_".length());
                if (lastItem) {
                    ChannelRow sourceChannelRow = getSessionFactory().getDaoFactory()
                            .getChannelDao().get(sourceChannelId);
                    RecoveryChannelHandler.restoreAllChatMessages(getSessionFactory(), sourceTeamRow, sourceChannelRow, targetTeamEid, targetChannelEid);
                }
                return;
            }
        }

        // A whole-drive vid restores every primary channel drive item under "root" in the target
        // team drive, but only when it ends the path.
        if (Objects.equals("Office365Drives", prefix)) {
            initTargetDrivePathInfo(targetTeamEid);
            if (lastItem) {
                getSessionFactory().info("Start recovery all primary channel's drive items");
                List<DriveItemRow> channelDriveItems = TeamsUtil.getPrimaryChannelDriveItems(
                        getSessionFactory(),
                        pointRow,
                        sourceTeamRow.getId(),
                        sourceTeamRow.getDriveId());
                for (DriveItemRow driveItemRow : channelDriveItems) {
                    handleChild(new RecoveryDriveItemHandler(
                            driveItemRow,
                            targetDrivePath,
                            "root",
                            true,
                            recoveryDriveItemQueue));
                }
            }
            return;
        }

        if (Objects.equals("Office365DriveItems", prefix)) {
            // Drive items need the team drive path before recoveryChannelDriveItem can use it.
            initTargetDrivePathInfo(targetTeamEid);
            DriveItemRow driveItemRow = getSessionFactory().getDaoFactory().getDriveItemDao().get(id);
            if (Objects.nonNull(driveItemRow)) {
                recoveryChannelDriveItem(driveItemRow, targetTeamEid, targetChannelEid, lastItem);
                return;
            }
        }

        if (Objects.equals("Office365TeamTabs", prefix)) {
            TabRow tabRow = getSessionFactory().getDaoFactory().getTabDao().get(id);
            if (Objects.nonNull(tabRow)) {
                handleChild(new RecoveryTabHandler(
                        targetTeamEid,
                        targetChannelEid,
                        tabRow,
                        (countRecoveryObjects == 1),
                        recoveryDriveItemQueue));
                return;
            }
        }

        throw CommonException.build("Unknown identifier \"%s\"!", vId);
    }

    /**
     * Lazily resolves the target team's drive once per path; later items on the same path reuse
     * the built string.
     */
    private void initTargetDrivePathInfo(String targetTeamEid) {
        if (targetDrivePath == null) {
            final String teamDriveEid = TeamsUtil.getTeamDrive(getSessionFactory(), targetTeamEid).getId();
            targetDrivePath = String.join("/", "drives", teamDriveEid);
        }
    }

    /**
     * Uses the same cached team and channel lookups as recover; getTargetTeamEid also sets
     * sourceTeamRow, which the chat message handler receives.
     */
    private void processRecoverySelectedChatMessages() {
        for (Map.Entry<String, ChannelData> teamEntry : recoveryMessageData.teamVids.entrySet()) {
            String teamVid = teamEntry.getKey();
            String targetTeamEid = getTargetTeamEid(teamVid, false);
            for (Map.Entry<String, ChatMessageData> channelEntry : teamEntry.getValue().channelVids.entrySet()) {
                // A channel entry with no ids exists when its message path had no chat message
                // segment; such channels are skipped without creating or resolving them.
                if (channelEntry.getValue().chatMessageIds.isEmpty()) continue;
                String channelVid = channelEntry.getKey();
                String targetChannelEid = getTargetChannelEid(targetTeamEid, channelVid, false);

                String channelId = RowUtils.getVidId(channelVid);
                ChannelRow sourceChannelRow = getSessionFactory().getDaoFactory().getChannelDao()
                        .get(channelId);
                handleChild(new RecoveryChatMessageHandler(
                        sourceTeamRow,
                        sourceChannelRow,
                        channelEntry.getValue().chatMessageIds,
                        targetTeamEid,
                        targetChannelEid));
            }
        }
    }

    /**
     * For the first drive item on a path, a channel folder maps to the target channel's folder,
     * and when it ends the path its children are restored through TeamsUtil. Any other first item
     * is restored under "root". Later items go under the previous item's target id.
     */
    private void recoveryChannelDriveItem(
            DriveItemRow driveItemRow,
            String targetTeamEid,
            String targetChannelEid,
            boolean lastItem
    ) {
        if (targetDriveItemEid == null) {
            if (TeamsUtil.checkIfDriveItemIsChannelFolder(getSessionFactory(),
                    pointRow,
                    sourceTeamRow.getId(),
                    driveItemRow)) {
                DriveItem channelRootFolder = TeamsUtil.getChannelsFolder(
                        getSessionFactory(),
                        targetTeamEid,
                        targetChannelEid);
                targetDriveItemEid = channelRootFolder.getId();
                if (lastItem) {
                    TeamsUtil.restoreChannelDriveItems(getSessionFactory(),
                            pointRow,
                            driveItemRow.getId(),
                            targetDrivePath,
                            targetDriveItemEid,
                            recoveryDriveItemQueue);
                }
            } else {
                targetDriveItemEid = handleChild(new RecoveryDriveItemHandler(
                        driveItemRow,
                        targetDrivePath,
                        "root",
                        lastItem,
                        recoveryDriveItemQueue));
            }
        } else {
            targetDriveItemEid = handleChild(new RecoveryDriveItemHandler(
                    driveItemRow,
                    targetDrivePath,
                    targetDriveItemEid,
                    lastItem,
                    recoveryDriveItemQueue));
        }
    }

    /**
     * Starts recoveryConcurrentCount workers that share the drive item queue, the finished flag
     * and one list for ignorable exceptions, which this class never reads.
     */
    private List<Future<?>> createRecoveryDriveItemHandlers(final AtomicBoolean finished) {
        final List<CommonException> ignorableExceptions = new CopyOnWriteArrayList<>();
        final List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < recoveryConcurrentCount; i++) {
            futures.add(SessionUtil.async(new ConcurrentHandleProcessor(
                    getSessionFactory(),
                    recoveryDriveItemQueue,
                    finished,
                    ignorableExceptions), ConcurrentHandleProcessor.class.getSimpleName()));
        }
        return futures;
    }

    /**
     * Same as the drive item pool, but with recoveryChannelConcurrentProcessCount workers on the
     * channel queue.
     */
    private List<Future<?>> createRecoveryChannelHandlers(final AtomicBoolean finished) {
        final List<CommonException> ignorableExceptions = new CopyOnWriteArrayList<>();
        final List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < recoveryChannelConcurrentProcessCount; i++) {
            futures.add(SessionUtil.async(new ConcurrentHandleProcessor(
                    getSessionFactory(),
                    recoveryChannelQueue,
                    finished,
                    ignorableExceptions), ConcurrentHandleProcessor.class.getSimpleName()));
        }
        return futures;
    }

    /**
     * Covers eight detail categories kept by the session factory, logged at debug level only.
     */
    private void logDebugInfo() {
        logDetails("Teams", getSessionFactory().getDetailedTeams());
        logDetails("Team attachments", getSessionFactory().getDetailedTeamAttachments());
        logDetails("Channels", getSessionFactory().getDetailedChannels());
        logDetails("Tabs", getSessionFactory().getDetailedTabs());
        logDetails("Messages", getSessionFactory().getDetailedChatMessages());
        logDetails("Members", getSessionFactory().getDetailedMembers());
        logDetails("Folders", getSessionFactory().getDetailedFolders());
        logDetails("Files", getSessionFactory().getDetailedFiles());
    }

    /**
     * Reads each AtomicInteger-style counter once, so the three numbers may come from slightly
     * different moments if workers were still running.
     */
    private void logDetails(String name, DetailedInfo detailedInfo) {
        getSessionFactory().debug("{} discovered: {}, processed: {}, saved: {}", name,
                detailedInfo.getDiscoveredCount().get(),
                detailedInfo.getProcessedCount().get(),
                detailedInfo.getSavedCount().get());
    }

    /**
     * Top level of the chat message tree, keyed by team vid; HashMap iteration gives no fixed
     * order of teams in the second pass.
     */
    private static class TeamData {
        private final Map<String, ChannelData> teamVids;

        TeamData() {
            teamVids = new HashMap<>();
        }

        ChannelData getChannels(String teamVid) {
            // Creates the channel map on first use, so every team vid seen in a message export
            // gets an entry.
            return teamVids.computeIfAbsent(teamVid, k -> new ChannelData());
        }
    }

    /**
     * Second level, keyed by channel vid; entries are created even when no message id is later
     * added.
     */
    private static class ChannelData {
        private final Map<String, ChatMessageData> channelVids;

        ChannelData() {
            channelVids = new HashMap<>();
        }

        ChatMessageData getMessages(String channelVid) {
            return channelVids.computeIfAbsent(channelVid, k -> new ChatMessageData());
        }
    }

    /**
     * Leaf of the tree; a set, so a message selected on several paths is restored once.
     */
    private static class ChatMessageData {
        private final Set<String> chatMessageIds;

        ChatMessageData() {
            chatMessageIds = new HashSet<>();
        }

        void addChatMessageId(String messageId) {
            chatMessageIds.add(messageId);
        }
    }
}
