/*
 * Backs up the messages of every channel of one team through a single paged download. Message rows
 * and blobs are written as batches arrive, and messages are grouped into per-channel holders that
 * are saved at the end. A run loads the point's channels and picks a full or incremental scan,
 * then downloads messages, either processing each page inline or passing messages through a
 * bounded queue to a background worker. After waiting for that worker, it attaches replies that
 * came before their root, saves the holders and stores the newest modification time for the next
 * incremental run. The holder map, deferred replies and newest timestamp are written during the
 * download and read by the finishing steps only after the worker has completed.
 */
package com.company.office365.teams.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.BulkProcess;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RowWrapper;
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
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;

import java.io.File;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Relies on inherited pointRow, channelLimit, convertChatMessage, getFilteredMessages and
 * saveChatMessageHolder, and adds the team-wide download on top of them.
 */
public class BulkBackupChatMessageHandler extends BackupChatMessageHandler {

    /**
     * Formats whole seconds in UTC with a literal Z, so an instant of 10:05:30.250 UTC becomes
     * "...T10:05:30Z". It is used for the stored delta mark and for the upper bound of the
     * download filter.
     */
    private static final DateTimeFormatter UTC_DATE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    /**
     * Serves as the page size of the message download and of parent-point rows, and as the batch
     * size handed to the worker.
     */
    private static final int COUNT_DOWNLOADED_CHAT_MESSAGES = 1000;

    /**
     * Keyed by channel external id, the same value a downloaded message carries as its channel id,
     * so a message is kept only if its channel is present here. It is filled before any message is
     * queued.
     */
    private final Map<String, ChannelRow> channelData = new HashMap<>();

    /**
     * Uses the same keys as channelData. Once prepareChannelData returns, each value is either the
     * last full pack of that channel or a new empty holder.
     */
    private final Map<String, ChatMessageHolder> chatMessageHolderMap = new HashMap<>();
    /**
     * Holds replies whose root was not yet in the channel holder when they arrived. They are
     * attached again once the download and the worker are done.
     */
    private final List<ChatMessage> notHolderedReplies = new ArrayList<>();

    /**
     * Bounded at 10000 entries. The download thread fills it in parallel mode and the worker
     * drains it. It is cleared when the run fails.
     */
    private final BlockingQueue<ChatMessage> chatMessageProcessQueue =
            new LinkedBlockingQueue<>(10000);

    /**
     * Holds the incremental lower bound read from the stored mark, or null on a full scan. At the
     * end it is overwritten with the newest time seen and persisted.
     */
    private String lastModifiedDateTime = null;
    /**
     * The largest last-modified time among accepted messages across all batches, or null if none
     * was accepted.
     */
    private Timestamp newestLastModifiedDateTime = null;
    private TeamRow teamRow = null;

    /**
     * Chooses between queue-based and inline processing of downloaded pages.
     */
    private boolean useParallelProcessing = false;

    public BulkBackupChatMessageHandler(PointRow pointRow) {
        super(pointRow);
    }

    @Override
    protected void voidHandle() {
        useParallelProcessing = ApplicationContextProvider.getBean(RepositoryProvider.class)
                .isStream(getSessionFactory());
        getSessionFactory().info("Using the Teams export API to process channel messages!");
        getSessionFactory().info("Parallel processing: {}",
                useParallelProcessing ? "enabled" : "disabled");

        getSessionFactory().getDetailedChatMessages().started();
        try {
            // The whole backup runs in one transaction. Any throwable empties the queue so no
            // downloaded messages are left behind, and it is rethrown wrapped by
            // CommonException.build.
            TransactionalProvider.wrap(this::backupItems, getSessionFactory());
        } catch (Throwable th) {
            chatMessageProcessQueue.clear();
            throw CommonException.build(th);
        } finally {
            // Marks the chat-message counters finished on success and on failure alike.
            getSessionFactory().getDetailedChatMessages().finished();
        }
    }

    /**
     * The order of steps matters: channels and holders must exist before messages are downloaded,
     * and holders are saved only after the worker has finished writing them.
     */
    private void backupItems() {
        getSessionFactory().isAborted();

        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow,
                getSessionFactory().getDaoFactory().getChatMessageDao());

        AtomicBoolean processFinished = new AtomicBoolean(false);
        long start = DatetimeUtils.nowMillis();
        // The worker is started before the channels are loaded. It has nothing to take until
        // downloadChatMessages queues messages.
        final Future<?> processChatMessageHandler = createProcessChatMessageHandler(processFinished);

        boolean fullScan = prepareChannelData();
        downloadChatMessages();

        // Set only after the download has queued its last message. The wait that follows keeps
        // this thread away from the holders until the worker is done.
        processFinished.set(true);

        try {
            getSessionFactory().info("Waiting finished chat messages processing...");
            ThreadUtils.waitCompleteFuture(processChatMessageHandler);
        } finally {
            getSessionFactory()
                    .dElapsed(start, "Bulk processing chat messages finished");
        }

        // Every downloaded root has been added by now, so deferred replies are attached in
        // download order. Replies of a channel without a holder are dropped.
        for (ChatMessage chatMessage : notHolderedReplies) {
            ChatMessageHolder holder = chatMessageHolderMap.get(chatMessage.getChannelIdentity().getChannelId());
            if (holder != null) {
                holder.addChatMessage(chatMessage);
            }
        }

        // Every channel's holder is saved, including channels that got no new messages and so keep
        // only their last full pack.
        for (Map.Entry<String, ChatMessageHolder> entry : chatMessageHolderMap.entrySet()) {
            ChannelRow channelRow = channelData.get(entry.getKey());
            saveChatMessageHolder(channelRow, entry.getValue());
        }

        // If no message was accepted, the bound read in prepareChannelData stays and is stored
        // again. On a full scan that found nothing it is null and nothing is stored.
        if (newestLastModifiedDateTime != null) {
            lastModifiedDateTime = UTC_DATE_TIME_FORMATTER.format(newestLastModifiedDateTime.toInstant());
        }

        if (!StringUtils.isEmpty(lastModifiedDateTime)) {
            // Stored as the team id and the time joined by "|".
            getSessionFactory().getDaoFactory()
                    .getPointAttributeDao().save(
                            RepositoryUtil.createStringPointAttribute(getSessionFactory(), pointRow, AttributeCode.DELTA_BY_LAST_MODIFIED,
                                    String.join("|", teamRow.getId(), lastModifiedDateTime)
                            )
                    );
        }

        // Runs only on an incremental run that kept its baseline, on a stream repository, with
        // removal disabled. Messages of parent points that were not downloaded again are then
        // reported unchanged.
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

    /**
     * Pages through the rows of the given points 1000 at a time: offsets 0, 1000, 2000 and so on,
     * stopping at the first empty page. The offset is advanced before the page is handled.
     */
    private void notifyNotChangedChatMessageBlobs(List<String> pointIds) {
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(COUNT_DOWNLOADED_CHAT_MESSAGES);
        ChatMessageRow chatMessageRowFilter = new ChatMessageRow();
        // status column
        chatMessageRowFilter.setColumnValue(ChatMessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
        // point id column
        chatMessageRowFilter.setColumnValue(ChatMessageRow.POINT_ID_INDEX, pointIds);
        List<ChatMessageRow> chatMessageRows;

        do {
            chatMessageRows = getSessionFactory().getDaoFactory()
                    .getChatMessageDao().getRecursive(chatMessageRowFilter, daoCriteriaBuilder);
            // next batch
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

            for (ChatMessageRow chatMessageRow : chatMessageRows) {
                // Rows of the current point and rows with DELETE status are skipped. Each other
                // row's blob file is reported unchanged and counted as processed.
                if (Objects.equals(chatMessageRow.getPointId(), pointRow.getId())
                        || Objects.equals(chatMessageRow.getStatus(), Status.DELETE)) {
                    continue;
                }

                File chatMessageBlobFile = getSessionFactory().getDaoFactory()
                        .getFileDao().getFile(chatMessageRow, pointRow, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
                getSessionFactory().getPipeProvider().fileNotChanged(chatMessageBlobFile);

                getSessionFactory().getDetailedChatMessages().getProcessedCount().incrementAndGet();
            }
        } while (!chatMessageRows.isEmpty());
    }

    /**
     * Returns true when this run must be a full scan. That holds for a FULL point, or when any
     * channel lacks a last full pack, or when no usable last-modified time is stored.
     */
    private boolean prepareChannelData() {
        boolean fullScan = Objects.equals(pointRow.getType(), BackupType.FULL);

        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(channelLimit);

        List<ChannelRow> channelRows;

        // Pages channel rows by the inherited channelLimit until an empty page comes back.
        do {
            channelRows = getSessionFactory().getDaoFactory()
                    .getChannelDao().getRecursiveFull(pointRow, daoCriteriaBuilder.build());

            getSessionFactory().debug("Received {} channel rows", channelRows.size());

            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

            for (ChannelRow channelRow : channelRows) {
                if (Objects.equals(channelRow.getStatus(), Status.DELETE)) {
                    getSessionFactory().info("Skip deleted channel row: \"{}\"", channelRow);
                    continue;
                }

                // The team is taken from the first non-deleted channel. Without one, teamRow stays
                // null and there is nothing to download.
                if (teamRow == null) {
                    teamRow = getSessionFactory().getDaoFactory()
                            .getTeamDao().get(channelRow.getTeamId());
                }

                getSessionFactory().debug(
                        "Will be processed channel \"{}\" => \"{}\"",
                        channelRow.getDisplayName(),
                        channelRow.getExternalId()
                );

                channelData.put(channelRow.getExternalId(), channelRow);
                ChatMessageHolder chatMessageHolder = null;

                // Once one channel lacks a pack, fullScan stays true and later channels skip the
                // lookup and store null. Every value is replaced below.
                if (!fullScan) {
                    chatMessageHolder = TeamsUtil.findLastFullMessagePack(getSessionFactory(), pointRow, channelRow);
                    if (chatMessageHolder == null) {
                        getSessionFactory().info(
                                "Last full pack of chat messages not found for channel \"{}\". Will do full scan.",
                                channelRow.getExternalId()
                        );
                        fullScan = true;
                    }
                }

                chatMessageHolderMap.put(channelRow.getExternalId(), chatMessageHolder);
            }
        } while (!channelRows.isEmpty());

        if (!fullScan) {
            lastModifiedDateTime = getLastModifiedDate();
            if (StringUtils.isEmpty(lastModifiedDateTime)) {
                getSessionFactory().info("Last modified date time not found. Will do full scan.");
                fullScan = true;
            } else {
                getSessionFactory().info("Last modified date time: {}", lastModifiedDateTime);
            }
        }

        if (fullScan) {
            // Replacing the values of existing keys is not a structural change to the HashMap, so
            // doing it inside forEach is allowed. Every channel then starts with an empty holder.
            chatMessageHolderMap.forEach(
                    (channelExternalId, holder) -> chatMessageHolderMap.put(channelExternalId, new ChatMessageHolder())
            );
            // Cleared so that downloadChatMessages requests every message without a filter.
            lastModifiedDateTime = null;
        }

        return fullScan;
    }

    /**
     * Returns the stored time as an ISO instant, or null when no team is known, nothing is stored
     * or parsing fails. Any of these null cases leads the caller to a full scan.
     */
    private String getLastModifiedDate() {
        String ts = teamRow == null ? null : OutlookUtil.getLastModified(getSessionFactory(), pointRow, teamRow.getId());
        if (StringUtils.isEmpty(ts)) {
            return null;
        }
        try {
            // A value ending in Z is parsed and formatted again. Otherwise it is read as local
            // time in the JVM default zone, so in a zone at UTC+2, 12:00:00 becomes 10:00:00Z.
            // ISO_INSTANT prints a fraction only when it is nonzero.
            if (ts.endsWith("Z")) {
                Instant instant = Instant.from(DateTimeFormatter.ISO_INSTANT.parse(ts));
                return DateTimeFormatter.ISO_INSTANT.format(instant);
            } else {
                LocalDateTime ldt = LocalDateTime.parse(ts, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
                Instant instant = ldt.atZone(ZoneId.systemDefault()).toInstant();
                return DateTimeFormatter.ISO_INSTANT.format(instant);
            }
        } catch (Exception ex) {
            getSessionFactory().warn("Failed to parse lastModified '{}': {}", ts, ex.getMessage());
            return null;
        }

    }

    private void downloadChatMessages() {
        if (teamRow == null) {
            return;
        }
        long start = DatetimeUtils.nowMillis();

        // Requests the team-wide message endpoint with a page size of 1000.
        GateCriteria gateCriteria = Office365Util.createCriteriaV1(
                String.join("/", "teams", teamRow.getExternalId(), "channels", "getAllMessages")
        ).setParam("$top", COUNT_DOWNLOADED_CHAT_MESSAGES)
                .setParam("model", "B");
        // The incremental window runs from the stored time to one day after now, both bounds
        // exclusive. Single quotes are removed from the built filter.
        if (!StringUtils.isEmpty(lastModifiedDateTime)) {
            Instant tomorrow = Instant.now().plusMillis(Constants.MILLIS_IN_DAY);
            String maxLastModifiedDateTime = UTC_DATE_TIME_FORMATTER.format(tomorrow);
            String filter = String.format(
                    "lastModifiedDateTime gt %s and lastModifiedDateTime lt %s",
                    lastModifiedDateTime, maxLastModifiedDateTime
            );
            filter = filter.replace("'", "");
            gateCriteria.setParam("$filter", filter);
        }

        IteratorGate<ChatMessage> iteratorGate = getSessionFactory().getGateFactory().getChatMessageGate()
                .bind(gateCriteria);

        while (iteratorGate.hasNext()) {
            List<ChatMessage> messages = iteratorGate.next();
            if (messages.isEmpty()) {
                continue;
            }

            // In parallel mode each message is queued for the worker. Otherwise the page is
            // processed on this thread and the worker's queue stays empty.
            if (useParallelProcessing) {
                for (ChatMessage chatMessage : messages) {
                    QueueUtils.offer(chatMessage, chatMessageProcessQueue);
                }
            } else {
                processChatMessageItems(messages);
            }
        }

        getSessionFactory()
                .dElapsed(start, "Bulk download chat messages finished");
    }

    /**
     * The worker takes batches of up to 1000 messages from the queue and runs them through
     * processChatMessageItems, guided by the shared finished flag.
     */
    private Future<?> createProcessChatMessageHandler(AtomicBoolean finished) {
        return SessionUtil.async(
                new BulkProcess<ChatMessage>(
                        getSessionFactory(), chatMessageProcessQueue, finished, COUNT_DOWNLOADED_CHAT_MESSAGES
                ) {
                    @Override
                    protected void process(List<ChatMessage> chatMessages) {
                        processChatMessageItems(chatMessages);
                    }
                }, "BulkProcessChatMessage"
        );
    }

    /**
     * Drops messages of unknown channels, system events and meeting events, records the rest in
     * their holders and saves them as rows with blobs. The discovered and processed counts grow by
     * root messages only. For example, two roots, two replies and one system event add 2 to each
     * count and produce four rows.
     */
    private void processChatMessageItems(List<ChatMessage> messages) {
        if (messages.isEmpty()) {
            return;
        }
        List<RowWrapper<ChatMessageRow>> wrappers = new ArrayList<>();
        long countRootChatMessages = 0L;

        for (ChatMessage chatMessage : messages) {
            if (!channelData.containsKey(chatMessage.getChannelIdentity().getChannelId())
                    || TeamsUtil.isSystemEvent(chatMessage) || TeamsUtil.isMeetingEvent(chatMessage)) {
                continue;
            }

            addToChatMessageHolder(chatMessage);

            ChannelRow channelRow = channelData.get(chatMessage.getChannelIdentity().getChannelId());
            RowWrapper<ChatMessageRow> wrapper = convertChatMessage(channelRow.getId(), chatMessage);

            wrappers.add(wrapper);

            if (StringUtils.isEmpty(chatMessage.getReplyToId())) {
                countRootChatMessages++;
            }
        }

        // Gets the whole batch and applies the same channel and event filters again on its own.
        updateNewestLastModifiedDateTime(messages);
        getSessionFactory()
                .getDetailedChatMessages().getDiscoveredCount().addAndGet(countRootChatMessages);
        getSessionFactory()
                .getDetailedChatMessages().getProcessedCount().addAndGet(countRootChatMessages);

        if (wrappers.isEmpty()) {
            return;
        }

        saveChatMessageItems(wrappers);
    }

    /**
     * A reply whose root is not yet in the holder is deferred to notHolderedReplies. Roots and
     * other replies go straight into the holder.
     */
    private void addToChatMessageHolder(ChatMessage chatMessage) {
        ChatMessageHolder holder = chatMessageHolderMap.get(chatMessage.getChannelIdentity().getChannelId());
        if (holder == null) {
            return;
        }

        if (chatMessage.getReplyToId() != null && !holder.existsRootMessage(chatMessage.getReplyToId())) {
            notHolderedReplies.add(chatMessage);
        } else {
            holder.addChatMessage(chatMessage);
        }
    }

    private void saveChatMessageItems(List<RowWrapper<ChatMessageRow>> wrappers) {
        long start = DatetimeUtils.nowMillis();

        // The inherited filter may drop some wrappers. Only the ones left are saved and counted.
        wrappers = getFilteredMessages(wrappers);
        if (wrappers.isEmpty()) {
            return;
        }

        // Each blob is written before the rows are stored in one saveTotal call.
        for (RowWrapper<ChatMessageRow> wrapper : wrappers) {
            getSessionFactory().getDaoFactory()
                    .getFileDao().save(wrapper.getBlob(), pointRow, wrapper.getRow(), BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
        }

        getSessionFactory().getDaoFactory()
                .getChatMessageDao().saveTotal(wrappers.stream().map(RowWrapper::getRow).collect(Collectors.toList()));

        // The saved count covers only rows without a reply-to id, while both size counters add the
        // blob bytes of every kept row.
        long countRootChatMessages = wrappers.stream()
                .filter(w -> StringUtils.isEmpty(w.getRow().getReplyToExternalId()))
                .count();

        getSessionFactory()
                .getDetailedChatMessages().getSavedCount().addAndGet(countRootChatMessages);
        long processedSize = wrappers.stream().mapToLong(n -> n.getBlob().length).sum();
        getSessionFactory().getTotalSize().addAndGet(processedSize);
        getSessionFactory().getProcessedSize().addAndGet(processedSize);

        getSessionFactory().elapsed(start, "Save \"%s\" chat messages!", wrappers.size());
    }

    /**
     * Keeps the running maximum. A batch whose newest time is later replaces the stored one, and
     * an older batch leaves it unchanged.
     */
    private void updateNewestLastModifiedDateTime(List<ChatMessage> batch) {
        Timestamp ts = batch.stream()
                .filter(m -> channelData.containsKey(m.getChannelIdentity().getChannelId()))
                .filter(m -> !TeamsUtil.isSystemEvent(m) && !TeamsUtil.isMeetingEvent(m))
                .map(ChatMessage::getLastModifiedDateTime)
                .filter(Objects::nonNull)
                .max(Timestamp::compareTo)
                .orElse(null);

        if (ts != null && (newestLastModifiedDateTime == null || ts.after(newestLastModifiedDateTime))) {
            newestLastModifiedDateTime = ts;
        }
    }
}
