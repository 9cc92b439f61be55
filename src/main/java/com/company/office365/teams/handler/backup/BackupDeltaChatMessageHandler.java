/*
 * Backs up Teams channel messages through the channel messages delta endpoint, with voidHandle
 * running backupItems through TransactionalProvider.wrap. backupItems pages through the point's
 * channels and picks a full or delta scan for each one. It passes each channel to processItems,
 * which reads message pages from the gate, backs up the filtered messages, stores the returned
 * delta link as a point attribute and reports the channel's parent-point message blobs as
 * unchanged. getDeltaLink chooses between a stored delta link and a fresh delta query. After the
 * channel loop, notifyNotChangedChatMessageBlobs reports the remaining parent-point blobs and
 * skips channels listed in notifiedChannelIds, so it must run after processItems has handled every
 * channel.
 */
package com.company.office365.teams.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GateCriteria;
import com.company.core.data.Version;
import com.company.core.gate.IteratorGate;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.gate.model.ChatMessageHolder;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class BackupDeltaChatMessageHandler extends BackupChatMessageHandler {
    /**
     * Points whose recorded version is lower than this never reuse a stored delta link:
     * getDeltaLink forces a full scan for them.
     */
    private static final String MINIMAL_BUILD_VERSION = "10.10.0.75858";

    /**
     * Ids of all parent points of pointRow, loaded at the start of backupItems; processItems reads
     * it to find earlier copies of a channel's messages, so it stays null until backupItems has
     * set it.
     */
    private List<String> parentPointIds;

    /**
     * Channel rows whose parent blobs processItems has already reported as unchanged.
     */
    private final Set<String> notifiedChannelIds = new HashSet<>();

    public BackupDeltaChatMessageHandler(PointRow pointRow) {
        super(pointRow);
    }

    @Override
    protected void voidHandle() {
        getSessionFactory().info("Using the delta API to process channel messages!");

        // started() is paired with finished() in the finally block, so the counter is closed even
        // when the CBT check or the backup throws; any throwable goes to
        // Office365Util.cleanupAndThrow together with pointRow.
        getSessionFactory().getDetailedChatMessages().started();
        try {
            SessionUtil.shouldFailCbt(getSessionFactory());
            TransactionalProvider.wrap(this::backupItems, getSessionFactory());
        } catch (Throwable th) {
            Office365Util.cleanupAndThrow(getSessionFactory(), pointRow, th);
        } finally {
            getSessionFactory().getDetailedChatMessages().finished();
        }
    }

    private void backupItems() {
        getSessionFactory().isAborted();

        RepositoryUtil.preparePreviousBackups(getSessionFactory(),
                pointRow, getSessionFactory().getDaoFactory().getChatMessageDao());

        // Loaded before the channel loop because processItems reads this field for every channel.
        parentPointIds = getSessionFactory().getDaoFactory()
                .getPointDao().getAllParentIds(pointRow.getId());

        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(channelLimit);
        List<ChannelRow> channelRows;
        boolean fullScan = true;
        do {
            channelRows = getSessionFactory().getDaoFactory()
                    .getChannelDao().getRecursiveFull(pointRow, daoCriteriaBuilder.build());
            getSessionFactory().debug("Received {} channel rows", channelRows.size());

            // The offset moves forward before the page is processed, and the loop ends only on an
            // empty page: with channelLimit 100 the queries use offsets 0, 100, 200 and so on, and
            // the last query returns no rows.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
            for (ChannelRow channelRow : channelRows) {
                if (Objects.equals(channelRow.getStatus(), Status.DELETE)) {
                    getSessionFactory()
                            .info("Skip deleted channel row: \"{}\"", channelRow);
                    continue;
                }
                getSessionFactory()
                        .info("Process channel \"{}\" => \"{}\"", channelRow.getDisplayName(), channelRow.getExternalId());

                TeamRow teamRow = getSessionFactory().getDaoFactory()
                        .getTeamDao().get(channelRow.getTeamId());

                // Each channel starts from the point type, so a FULL point always scans fully; an
                // INCREMENTAL point tries a delta scan, but without an earlier full message pack
                // for the channel it gets an empty holder and a full scan.
                fullScan = Objects.equals(pointRow.getType(), BackupType.FULL);
                ChatMessageHolder chatMessageHolder = TeamsUtil.findLastFullMessagePack(
                        getSessionFactory(), pointRow, channelRow
                );
                if (chatMessageHolder == null) {
                    chatMessageHolder = new ChatMessageHolder();
                    fullScan = true;
                }

                // processItems may replace the holder when the scan turns full or the delta token
                // is gone, so the returned holder is saved, not the one passed in.
                chatMessageHolder = processItems(teamRow, channelRow, fullScan, chatMessageHolder);

                saveChatMessageHolder(channelRow, chatMessageHolder);
            }
        } while (!channelRows.isEmpty());

        // fullScan here holds the value set for the last non-deleted channel, or its initial true
        // if no channel was processed. The pass runs only for incremental points in a stream
        // repository with removing disabled.
        if (!fullScan
                && Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)
                && ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())
                && !getSessionFactory().getPipeProvider().isRemovingEnabled()
        ) {
            List<String> parentPointIds = getSessionFactory().getDaoFactory()
                    .getPointDao().getAllParentIds(pointRow.getId());
            notifyNotChangedChatMessageBlobs(parentPointIds);
        }
    }

    private void notifyNotChangedChatMessageBlobs(List<String> pointIds) {
        // Same empty-page paging as the channel loop, with 1000 rows per page.
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(1000);
        // Non-deleted messages of the given points
        ChatMessageRow chatMessageRowFilter = new ChatMessageRow();
        chatMessageRowFilter.setColumnValue(ChatMessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
        chatMessageRowFilter.setColumnValue(ChatMessageRow.POINT_ID_INDEX, pointIds);

        List<ChatMessageRow> chatMessageRows;
        do {
            chatMessageRows = getSessionFactory().getDaoFactory()
                    .getChatMessageDao().getRecursive(chatMessageRowFilter, daoCriteriaBuilder);

            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
            for (ChatMessageRow chatMessageRow : chatMessageRows) {
                // Rows of the current point are skipped because they were written in this run, and
                // so are rows of channels that processItems has reported. Deleted rows are checked
                // again here as well as in the filter.
                if (Objects.equals(chatMessageRow.getPointId(), pointRow.getId())
                        || Objects.equals(chatMessageRow.getStatus(), Status.DELETE)
                        || notifiedChannelIds.contains(chatMessageRow.getChannelId())
                ) {
                    continue;
                }
                File chatMessageBlobFile = getSessionFactory().getDaoFactory().getFileDao()
                        .getFile(chatMessageRow, pointRow, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
                getSessionFactory().getPipeProvider().fileNotChanged(chatMessageBlobFile);

                // Every reported row counts as one processed message, replies included, whereas
                // processItems counts only rows without a reply-to id.
                getSessionFactory().getDetailedChatMessages().getProcessedCount().incrementAndGet();
            }
        } while (!chatMessageRows.isEmpty());
    }

    private ChatMessageHolder processItems(TeamRow teamRow, ChannelRow channelRow, boolean fullScan, ChatMessageHolder chatMessageHolder) {
        // The left value tells whether getDeltaLink turned the scan into a full one; a pack from
        // an earlier point can't be extended by a full scan, so a new holder replaces it.
        Pair<Boolean, GateCriteria> deltaCriteriaData = getDeltaLink(teamRow, channelRow, fullScan);
        GateCriteria deltaCriteria = deltaCriteriaData.getRight();

        if (deltaCriteriaData.getLeft()) {
            chatMessageHolder = new ChatMessageHolder();
            fullScan = true;
        }

        // isFirstCall is true only when the criteria is not a full URL; it lets an empty first
        // page end the channel without saving a delta link or reporting unchanged blobs.
        boolean isFirstCall = !deltaCriteria.isFullUrl();

        IteratorGate<ChatMessage> iteratorGate = getSessionFactory().getGateFactory().getChatMessageGate().bind(deltaCriteria);

        List<ChatMessage> chatMessages;
        while (iteratorGate.hasNext()) {
            try {
                chatMessages = iteratorGate.next();
            } catch (CommonException ex) {
                // Only RESOURCE_GONE during a delta scan is recovered from. Any other code, or
                // RESOURCE_GONE during a full scan, propagates, which also bounds the recursion:
                // the retry runs with fullScan true.
                if (!Objects.equals(ex.getCode(), ExceptionCode.RESOURCE_GONE)) {
                    throw ex;
                }
                if (fullScan) {
                    throw ex;
                }

                getSessionFactory().error(
                        String.format("Start a full scan for \"%s\" channel. Delta token is gone...", channelRow.getDisplayName()), ex
                );
                // The inner full scan starts with an empty holder and returns its own result, so
                // the delta link save and the notification below run once, in the inner call.
                return processItems(teamRow, channelRow, true, new ChatMessageHolder());
            }

            if (isFirstCall && chatMessages.isEmpty()) {
                return chatMessageHolder;
            }
            isFirstCall = false;

            getSessionFactory().info("Received {} chatMessages!", chatMessages.size());

            List<ChatMessage> filteredMessages = filterAllowableMessage(chatMessages);

            // The holder receives every message received, while only the filtered ones are backed
            // up.
            chatMessageHolder.addChatMessages(chatMessages);
            backupMessageItems(filteredMessages, channelRow, true);
        }

        String deltaLink = iteratorGate.getDeltaLink();

        // Stored as channel id and link joined by "|", for example "c1|L" for channel id c1 and
        // link L; getDeltaLink reads it back by channel id through OutlookUtil.getDeltaLink.
        getSessionFactory().getDaoFactory()
                .getPointAttributeDao().save(RepositoryUtil.createStringPointAttribute(
                        getSessionFactory(), pointRow, AttributeCode.DELTA_LINK, String.join("|", channelRow.getId(), deltaLink)
                )
        );

        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())
                && !getSessionFactory().getPipeProvider().isRemovingEnabled()
        ) {
            // Marking the channel before listing lets notifyNotChangedChatMessageBlobs skip it
            // later, so its blobs are not reported twice.
            notifiedChannelIds.add(channelRow.getId());

            // Non-deleted messages of this channel in the parent points
            ChatMessageRow chatMessageFilter = new ChatMessageRow();
            chatMessageFilter.setColumnValue(ChatMessageRow.CHANNEL_ID_INDEX, channelRow.getId());
            chatMessageFilter.setColumnValue(ChatMessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
            chatMessageFilter.setColumnValue(ChatMessageRow.POINT_ID_INDEX, parentPointIds);

            // Only the id, point id and external id columns are read for each row.
            DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
                    .setOutColumns(RowUtils.buildColumns(ChatMessageRow.class, ChatMessageRow.ID_INDEX, ChatMessageRow.POINT_ID_INDEX, ChatMessageRow.EXTERNAL_ID_INDEX))
                    .setOffset(0).setLimit(1000);

            List<ChatMessageRow> chatMessageRows;
            do {
                chatMessageRows = getSessionFactory().getDaoFactory()
                        .getChatMessageDao().getRecursive(chatMessageFilter, daoBuilder);

                daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());
                for (ChatMessageRow chatMessageRow : chatMessageRows) {
                    if (Objects.equals(chatMessageRow.getPointId(), pointRow.getId())) {
                        continue;
                    }
                    File chatMessageBlobFile = getSessionFactory().getDaoFactory().getFileDao()
                            .getFile(chatMessageRow, pointRow, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
                    getSessionFactory().getPipeProvider().fileNotChanged(chatMessageBlobFile);

                    // Only rows without a reply-to external id add to the processed count.
                    if (Objects.isNull(chatMessageRow.getReplyToExternalId())) {
                        getSessionFactory().getDetailedChatMessages().getProcessedCount().incrementAndGet();
                    }
                }
            } while (!chatMessageRows.isEmpty());
        }

        return chatMessageHolder;
    }

    /**
     * Returns whether the scan ended up full, plus the criteria to read from. For a non-full scan
     * of a point at or above the minimum version, a stored link gives (false, criteria from the
     * link); without a stored link it gives (false, fresh delta query) and the caller keeps its
     * holder; a lower version gives (true, fresh query).
     */
    private Pair<Boolean, GateCriteria> getDeltaLink(TeamRow teamRow, ChannelRow channelRow, boolean fullScan) {
        if (!fullScan) {
            Version version = Version.parse(pointRow.getVersion());
            String deltaLink = OutlookUtil.getDeltaLink(getSessionFactory(), pointRow, channelRow.getId());

            if (version.lessThen(MINIMAL_BUILD_VERSION)) {
                fullScan = true;
            }

            if (!fullScan && StringUtils.notEmpty(deltaLink)) {
                return Pair.of(fullScan, GateCriteria.create(deltaLink));
            }
        }

        // Builds the path teams/{team external id}/channels/{channel external id}/messages/delta
        // and expands replies, so replies come back with their messages.
        GateCriteria gateCriteria = Office365Util.createCriteriaV1(String.join(
                "/", "teams", teamRow.getExternalId(), "channels", channelRow.getExternalId(), "messages", "delta")
        ).setParam("$expand", "replies");
        return Pair.of(fullScan, gateCriteria);
    }
}
