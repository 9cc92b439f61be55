/*
 * Backs up the messages of Teams channels for one backup point. voidHandle marks the detailed
 * chat-message counters started, runs backupItems inside TransactionalProvider.wrap, then marks
 * them finished. backupItems pages through the point's channels, reads each live channel's
 * messages with their replies from the remote teams/{team}/channels/{channel}/messages endpoint,
 * and turns them into rows with a checksum and a serialized blob. For incremental points,
 * unchanged messages are dropped before saving. Each channel's raw pages are also packed into one
 * blob, and at the end rows handed back by OutlookUtil.writeRemainingAsDeleted are re-stamped as
 * deleted for this point.
 */
package com.company.office365.teams.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RowWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.teams.dao.ChatMessageDao;
import com.company.office365.teams.dao.model.ChannelMetadataRow;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.gate.model.ChatMessageHolder;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;
import com.company.product.util.RowUtils;
import lombok.SneakyThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class BackupChatMessageHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {

    /**
     * Columns fed into the row checksum and into the difference report. A change in any of them,
     * such as an edited body or a new modified time, yields a new checksum, so an incremental
     * backup stores the message again.
     */
    public static final int[] CHAT_MESSAGE_CHECKSUM_INDEXES = {ChatMessageRow.EXTERNAL_ID_INDEX, ChatMessageRow.BODY_TEXT_INDEX, ChatMessageRow.CREATED_INDEX,
            ChatMessageRow.MODIFIED_INDEX, ChatMessageRow.DELETED_INDEX};

    /**
     * Page size for the channel query in backupItems.
     */
    protected final int channelLimit = 100;
    protected final PointRow pointRow;

    public BackupChatMessageHandler(final PointRow pointRow) {
        this.pointRow = pointRow;
    }

    @SneakyThrows
    @Override
    protected void voidHandle() {
        getSessionFactory().getDetailedChatMessages().started();
        TransactionalProvider.wrap(this::backupItems, getSessionFactory());
        getSessionFactory().getDetailedChatMessages().finished();
    }

    private void backupItems() {
        getSessionFactory().isAborted();
        RepositoryUtil.preparePreviousBackups(getSessionFactory(),
                pointRow,
                getSessionFactory().getDaoFactory().getChatMessageDao());

        final DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(channelLimit);
        List<ChannelRow> channelRows;
        do {
            channelRows = getSessionFactory().getDaoFactory().getChannelDao()
                    .getRecursiveFull(pointRow, daoCriteriaBuilder.build());
            getSessionFactory().debug("Received {} channel rows", channelRows.size());
            // The offset is advanced before the page is processed: with limit 100, offsets run 0,
            // 100, 200. The loop only stops on an empty page, so a short final page of 30 rows is
            // still followed by one more query.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                    + daoCriteriaBuilder.getLimit().longValue());
            for (final ChannelRow channelRow : channelRows) {
                // Deleted channels are neither read from the service nor given a message pack.
                if (Objects.equals(channelRow.getStatus(), Status.DELETE)) {
                    getSessionFactory().info("Skip deleted channel row: \"{}\"", channelRow);
                    continue;
                }
                // The team row supplies the team's external id for the request path.
                final TeamRow teamRow = getSessionFactory().getDaoFactory().getTeamDao().get(channelRow.getTeamId());
                // A fresh holder per channel keeps each channel's pack limited to its own
                // messages.
                final ChatMessageHolder chatMessageHolder = new ChatMessageHolder();
                backupMessages(teamRow, channelRow, chatMessageHolder);
                saveChatMessageHolder(channelRow, chatMessageHolder);
            }
        } while (!channelRows.isEmpty());

        writeRemainingAsDeleted();

    }

    private void backupMessages(final TeamRow teamRow, final ChannelRow channelRow, final ChatMessageHolder chatMessageHolder) {
        final IteratorGate<ChatMessage> iteratorGate = getSessionFactory()
                .getGateFactory()
                .getChatMessageGate()
                .bind(Office365Util.createCriteriaV1(String.join("/", "teams", teamRow.getExternalId(), "channels", channelRow.getExternalId(), "messages"))
                        .setParam("$expand", "replies").setParam("$top", 50));
        while (iteratorGate.hasNext()) {
            final List<ChatMessage> messages = iteratorGate.next();

            final List<ChatMessage> filteredMessages = filterAllowableMessage(messages);
            // A page made up only of system or meeting events is skipped entirely and is not added
            // to the pack either.
            if (filteredMessages.isEmpty()) {
                continue;
            }

            // The pack receives the unfiltered page, so system and meeting events on the same page
            // are kept in it even though they get no rows.
            chatMessageHolder.addChatMessages(messages);
            backupMessageItems(filteredMessages, channelRow, true);
        }
    }

    /**
     * Keeps messages that TeamsUtil classifies as neither system nor meeting events, preserving
     * their order.
     */
    protected List<ChatMessage> filterAllowableMessage(final List<ChatMessage> messages) {
        return messages.stream()
                .filter(m -> !TeamsUtil.isSystemEvent(m))
                .filter(m -> !TeamsUtil.isMeetingEvent(m))
                .collect(Collectors.toList());
    }

    /**
     * Converts the messages, drops unchanged ones for incremental points, then saves each blob and
     * all rows. Replies of root messages are handled by one recursive call with rootLevel false,
     * so replies of replies are not followed. Replies are not passed through
     * filterAllowableMessage.
     */
    protected void backupMessageItems(final List<ChatMessage> messages, final ChannelRow channelRow, final boolean rootLevel) {
        List<RowWrapper<ChatMessageRow>> wrappers = convertChatMessages(channelRow, messages);
        wrappers = getFilteredMessages(wrappers);
        for (final RowWrapper<ChatMessageRow> wrapper : wrappers) {
            getSessionFactory().getDaoFactory().getFileDao().save(wrapper.getBlob(), pointRow, wrapper.getRow(),
                    BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
        }
        getSessionFactory().info("Save \"{}\" chat messages!", wrappers.size());
        getSessionFactory().getDaoFactory().getChatMessageDao().saveTotal(
                wrappers.stream().map(RowWrapper::getRow).collect(Collectors.toList()));
        if (rootLevel) {
            // Processed counts messages before the incremental filter and saved counts them after
            // it. For example, 50 root messages with 45 unchanged gives processed 50 and saved 5.
            // Replies add to neither.
            getSessionFactory().getDetailedChatMessages().getProcessedCount().addAndGet(messages.size());
            getSessionFactory().getDetailedChatMessages().getSavedCount().addAndGet(wrappers.size());
        }

        // Only the blobs actually saved, at any level, add to the processed size.
        final long processedSize = wrappers.stream().mapToLong(n -> n.getBlob().length).sum();
        getSessionFactory().getProcessedSize().addAndGet(processedSize);
        if (rootLevel) {
            // At root level, messages is the filtered page, so replies come only from allowed
            // parent messages.
            List<ChatMessage> allReplies =
                    messages.stream().flatMap(n -> n.getReplies().stream()).collect(Collectors.toList());
            if (!allReplies.isEmpty()) {
                backupMessageItems(allReplies, channelRow, false);
            }
        }
    }

    /**
     * For a full backup, returns the list untouched. For an incremental backup, it looks up
     * earlier rows by external id, drops wrappers whose checksum matches one of them, marks the
     * rest that already existed as MODIFY, and removes the matched earlier rows from the temp
     * last-savepoint set. Any repository type other than stream or SaaS is rejected.
     */
    protected List<RowWrapper<ChatMessageRow>> getFilteredMessages(final List<RowWrapper<ChatMessageRow>> wrappers) {
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            final ChatMessageDao chatMessageDao = getSessionFactory().getDaoFactory().getChatMessageDao();
            final List<ChatMessageRow> existRows = chatMessageDao.getTempLastSavepoint(wrappers.stream()
                    .map(RowWrapper::getRow)
                    .map(ChatMessageRow::getExternalId)
                    .collect(Collectors.toList()));

            getSessionFactory().info("Found \"{}\" chat messages!", existRows.size());
            // Rows already marked deleted are not treated as existing. A message that shows up
            // again is therefore saved with ACTIVE status rather than MODIFY, and its deleted row
            // is left out of the later delete call.
            existRows.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));
            getSessionFactory().info("Filtered result \"{}\" chat messages!", existRows.size());
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                final Iterator<RowWrapper<ChatMessageRow>> iterator = wrappers.iterator();
                while (iterator.hasNext()) {
                    final RowWrapper<ChatMessageRow> wrapper = iterator.next();
                    // The match is by checksum only; the channel is compared separately on the
                    // next line.
                    final ChatMessageRow existedRow = RowUtils.search(existRows, wrapper.getRow(), new int[]{ChatMessageRow.CHECKSUM_INDEX});
                    if (existedRow != null && Objects.equals(existedRow.getChannelId(), wrapper.getRow().getChannelId())) {
                        // With pipe removing disabled, the unchanged message's existing blob, the
                        // matched row's, is reported to the pipe as not changed.
                        if (!getSessionFactory().getPipeProvider().isRemovingEnabled()) {
                            final File chatMessageBlobFile = getSessionFactory().getDaoFactory().getFileDao().getFile(existedRow, pointRow, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
                            getSessionFactory().getPipeProvider().fileNotChanged(chatMessageBlobFile);
                        }
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // on the list being walked.
                        iterator.remove();
                    }
                }
            } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
                // In SaaS repositories a checksum match alone drops the wrapper, with no channel
                // check and no pipe notification.
                wrappers.removeIf(n -> RowUtils.contains(existRows, n.getRow(), new int[]{ChatMessageRow.CHECKSUM_INDEX}));
            } else {
                throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
            }
            getSessionFactory().info("Different checksum \"{}\" chat messages!", wrappers.size());
            OutlookUtil.showDifference(getSessionFactory(), getSessionFactory().getDaoFactory().getChatMessageDao(),
                    existRows, wrappers, CHAT_MESSAGE_CHECKSUM_INDEXES, ChatMessageRow.EXTERNAL_ID_INDEX);
            // For example, an edited message has a new checksum and survives the filter, and
            // because its external id is found it becomes MODIFY. A brand-new message keeps
            // ACTIVE.
            wrappers.forEach(n -> {
                if (RowUtils.contains(existRows, n.getRow(), new int[]{ChatMessageRow.EXTERNAL_ID_INDEX})) {
                    n.getRow().setStatus(Status.MODIFY);
                }
            });
            // Passes the ids of every non-deleted earlier row that was found, whether its message
            // changed or not.
            chatMessageDao.deleteTempLastSavepoint(existRows.stream().map(ChatMessageRow::getId).collect(Collectors.toList()));
        }
        return wrappers;
    }

    private List<RowWrapper<ChatMessageRow>> convertChatMessages(final ChannelRow channelRow, final List<ChatMessage> messages) {
        final List<RowWrapper<ChatMessageRow>> wrappers = new ArrayList<>();
        for (final ChatMessage chatMessage : messages) {
            final RowWrapper<ChatMessageRow> wrapper = convertChatMessage(channelRow.getId(), chatMessage);
            wrappers.add(wrapper);
        }
        return wrappers;
    }

    /**
     * The row gets a generated id, the internal channel id, this point's id and ACTIVE status. The
     * checksum is taken last, after the author name has been corrected. It covers only the
     * checksum columns, not the point or channel, so an unchanged message gives the same checksum
     * in every backup.
     */
    protected RowWrapper<ChatMessageRow> convertChatMessage(String channelId, ChatMessage chatMessage) {
        final ChatMessageRow row = ApplicationContextProvider.getConversionService().convert(chatMessage, ChatMessageRow.class);
        TeamsUtil.correctAuthorName(getSessionFactory(), chatMessage, row);
        row.generateId(getSessionFactory());
        row.setChannelId(channelId);
        row.setPointId(pointRow.getId());
        row.setStatus(Status.ACTIVE);
        row.setChecksum(RowUtils.checksum(row, CHAT_MESSAGE_CHECKSUM_INDEXES));

        final RowWrapper<ChatMessageRow> wrapper = new RowWrapper<>();
        wrapper.setRow(row);

        // The blob comes from the message with its id and replies removed, so each reply is stored
        // in its own blob during recursion rather than inside its parent.
        final byte[] blob = cleanDataAndGetBytes(chatMessage);
        wrapper.setBlob(blob);
        return wrapper;
    }

    // Serializes the message without its id and replies, then restores both fields.
    private byte[] cleanDataAndGetBytes(ChatMessage chatMessage) {
        // Both fields must be restored because the same object is used again afterwards: its
        // replies feed the recursion in backupMessageItems, and the holder, which already
        // references it, is serialized later.
        final String id = chatMessage.getId();
        chatMessage.setId(null);
        final List<ChatMessage> replies = chatMessage.getReplies();
        chatMessage.setReplies(new ArrayList<>());
        final byte[] result = ByteUtils.bytes(chatMessage);
        chatMessage.setId(id);
        chatMessage.setReplies(replies);
        return result;
    }

    /**
     * For each row handed back, a stream repository is told that the row's blob was removed. The
     * row is then given a new id and this point's id and marked DELETE, so it becomes a deletion
     * record in the current point.
     */
    protected void writeRemainingAsDeleted() {
        OutlookUtil.writeRemainingAsDeleted(getSessionFactory(),
                pointRow,
                getSessionFactory().getDaoFactory().getChatMessageDao(),
                0,
                chatMessageRow -> {
                    if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                        final File blobFile = getSessionFactory().getDaoFactory().getFileDao().getFile(chatMessageRow,
                                pointRow,
                                BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
                        getSessionFactory().getPipeProvider().fileRemoved(blobFile);
                    }
                    chatMessageRow.generateId(getSessionFactory());
                    chatMessageRow.setPointId(pointRow.getId());
                    chatMessageRow.setStatus(Status.DELETE);
                }, "chat messages");
    }

    /**
     * Serializes the whole holder, meaning every page that had at least one allowed message, as a
     * single pack blob. The blob is stored against the channel's metadata row for this point.
     */
    protected void saveChatMessageHolder(final ChannelRow channelRow, final ChatMessageHolder chatMessageHolder) {
        if (chatMessageHolder != null) {
            final ChannelMetadataRow channelMetadataRow = getSessionFactory().getDaoFactory()
                    .getChannelMetadataDao().get(pointRow, channelRow);
            getSessionFactory().getDaoFactory().getFileDao().save(ByteUtils.bytes(chatMessageHolder), pointRow, channelMetadataRow, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK);
        }
    }

}
