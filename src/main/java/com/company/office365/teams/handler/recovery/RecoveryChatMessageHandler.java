/*
 * Rebuilds a saved channel's messages as one HTML page and restores that page into a target
 * channel as a web tab. voidHandle resolves the source savepoint and its parent point ids and
 * creates a temporary HTML file. recoveryMessageAsHTMLFile then appends a header, the output of
 * one message reader, and a footer to that file through addToHtml. The readers take all messages
 * from a stored holder blob, all root messages from the database page by page, or only the chosen
 * root ids, and each attaches replies and writes day separators. The finished file is uploaded in
 * chunks to the target team drive, a sharing link is made for it, and the link becomes a new tab.
 * The file, savepoint and point ids are instance state set by voidHandle, so the other methods
 * only work after it has run.
 */
package com.company.office365.teams.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.data.Chunk;
import com.company.office365.onedrive.gate.model.item.CreateSharingLinkRequest;
import com.company.office365.onedrive.gate.model.item.CreateSharingLinkResponse;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.gate.model.item.UploadItemRequest;
import com.company.office365.onedrive.gate.model.item.UploadRequest;
import com.company.office365.outlook.gate.model.item.ODataType;
import com.company.office365.outlook.gate.model.item.UploadSessionResponse;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.gate.model.ChatMessageHolder;
import com.company.office365.teams.gate.model.Tab;
import com.company.office365.teams.gate.model.TeamsTabConfiguration;
import com.company.office365.teams.util.ChatMessageInHtmlBuilder;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.ThreadUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.http.HttpMethod;

/**
 * The restore mode is fixed by the constructor used: the whole channel, or only selected root
 * messages.
 */
public class RecoveryChatMessageHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {

    /**
     * Serves both as the temp file suffix and as the ending added to the tab name to form the
     * uploaded file name.
     */
    public static final String HTML_TEMPLATE_SUFFIX = ".html";

    private final String targetTeamEid;
    private final String targetChannelEid;
    private final ChannelRow sourceChannelRow;
    private final TeamRow sourceTeamRow;

    /**
     * Set by voidHandle; every blob read and reply lookup below uses this savepoint.
     */
    private PointRow pointRow;
    /**
     * Point ids returned by getAllParentIds for the savepoint; the database filters match rows
     * stored under any of them.
     */
    private List<String> allPointIds;
    /**
     * Temporary HTML output: addToHtml appends to it and uploadFile streams it, so it must exist
     * before either runs.
     */
    private File file;
    /**
     * Stays true for the four-argument constructor, which restores the whole channel; the
     * selected-ids constructor sets it false.
     */
    private boolean restoreAll = true;
    /**
     * Root message ids to restore when restoreAll is false; left empty and unused otherwise.
     */
    private Set<String> messageIds = new HashSet<>();

    /**
     * Root messages newest first, by creation time.
     */
    private final Comparator<ChatMessage> chatMessageComparator = Comparator.comparing(ChatMessage::getCreatedDateTime, Comparator.reverseOrder());
    /**
     * Replies oldest first, so each thread reads top to bottom.
     */
    private final Comparator<ChatMessage> repliesComparator = Comparator.comparing(ChatMessage::getCreatedDateTime, Comparator.naturalOrder());

    public RecoveryChatMessageHandler(TeamRow sourceTeamRow, ChannelRow sourceChannelRow, String targetTeamEid, String targetChannelEid) {
        this.targetTeamEid = targetTeamEid;
        this.targetChannelEid = targetChannelEid;
        this.sourceTeamRow = sourceTeamRow;
        this.sourceChannelRow = sourceChannelRow;
    }

    /**
     * Restores only the given root messages and their replies; an empty set renders nothing, so
     * nothing is uploaded.
     */
    public RecoveryChatMessageHandler(TeamRow sourceTeamRow, ChannelRow sourceChannelRow, Set<String> messageIds, String targetTeamEid, String targetChannelEid) {
        this.targetTeamEid = targetTeamEid;
        this.targetChannelEid = targetChannelEid;
        this.messageIds = messageIds;
        this.sourceTeamRow = sourceTeamRow;
        this.sourceChannelRow = sourceChannelRow;
        this.restoreAll = false;
    }

    @Override
    protected void voidHandle() {
        // One timestamp feeds both the file header and the tab name, so the two match.
        Timestamp now = DatetimeUtils.now();

        pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        allPointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());

        // The temp file is named after the source channel row id.
        String tmpFilePrefix = "channel_messages_" + sourceChannelRow.getId() + "_";
        try {
            file = FileUtils.createTempFile(tmpFilePrefix, HTML_TEMPLATE_SUFFIX);
            recoveryMessageAsHTMLFile(now);
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    private void recoveryMessageAsHTMLFile(Timestamp now) {
        // The header is written before any message is known, so it is written even for an empty
        // channel; the early return below then skips the upload and the file is deleted.
        addToHtml(ChatMessageInHtmlBuilder.generateMessageFileHeader(sourceTeamRow.getDisplayName(), sourceChannelRow.getDisplayName(), now));

        boolean someChatMessagesWereRestored;
        // A full restore prefers the packed holder blob of the savepoint; when there is none it
        // falls back to per-message rows in the database.
        if (restoreAll) {
            ChatMessageHolder holder = TeamsUtil.loadChatMessageHolder(getSessionFactory(), pointRow, sourceChannelRow);
            if (holder != null) {
                getSessionFactory().info("Will run recovery with read pack messages");
                someChatMessagesWereRestored = readAndAddAllMessagesFromBlob(holder);
            } else {
                getSessionFactory().info("Will run recovery with read a separate messages");
                getSessionFactory().info("");
                someChatMessagesWereRestored = readAndAddAllMessagesFromDB();
            }
        } else {
            someChatMessagesWereRestored = readAndAddSelectedMessages();
        }

        if (!someChatMessagesWereRestored) {
            getSessionFactory().info("No chat messages were found to restore for channel: \"{}\"", sourceChannelRow.getDisplayName());
            return;
        }

        addToHtml(ChatMessageInHtmlBuilder.generateMessageFileFooter());

        String tabMessagesName = ChatMessageInHtmlBuilder.generatePostTabName(now);
        String fileName = tabMessagesName + HTML_TEMPLATE_SUFFIX;
        CreateSharingLinkResponse uploadedFileLink = uploadFile(fileName);
        // uploadFile returns null when the file cannot be read, and then no tab is created.
        if (uploadedFileLink != null) {
            addHtmlFileAsMessageTab(uploadedFileLink, tabMessagesName);
        }
    }

    /**
     * Loads each chosen root row, its saved message and its replies, then renders them in the
     * order the set iterates; no sorting is done on this path.
     */
    private boolean readAndAddSelectedMessages() {
        List<ChatMessage> messages = new ArrayList<>();
        for (String rootMessageId : messageIds) {
            ChatMessageRow chatMessageRow = getSessionFactory().getDaoFactory().getChatMessageDao().get(rootMessageId);
            ChatMessage chatMessage = getSavedChatMessage(chatMessageRow);
            updateWithReplies(chatMessageRow, chatMessage);
            messages.add(chatMessage);
        }

        Timestamp processedDate = null;
        for (ChatMessage chatMessage : messages) {
            // Skipped messages still count toward the processed total, but they get no HTML and no
            // day separator.
            if (TeamsUtil.isFullChatMessageChainDeleted(chatMessage) ||
                    TeamsUtil.isSystemEvent(chatMessage) ||
                    TeamsUtil.isMeetingEvent(chatMessage)
            ) {
                continue;
            }
            processedDate = updateWorkDate(chatMessage, processedDate);
            addToHtml(ChatMessageInHtmlBuilder.generateMessage(chatMessage));
        }

        // A closing separator follows the last message; processedDate stays null only when every
        // message was skipped or none was given.
        if (processedDate != null) {
            addToHtml(ChatMessageInHtmlBuilder.generateDateSeparator(processedDate));
            return true;
        }
        return false;
    }

    /**
     * The holder already carries roots with their replies, so no database reads happen here; roots
     * are sorted newest first and each reply list oldest first, in place.
     */
    private boolean readAndAddAllMessagesFromBlob(ChatMessageHolder holder) {
        List<ChatMessage> chatMessages = holder.getChatMessages();
        sort(chatMessages, chatMessageComparator);
        Timestamp processedDate = null;
        for (ChatMessage chatMessage : chatMessages) {
            if (TeamsUtil.isFullChatMessageChainDeleted(chatMessage) ||
                    TeamsUtil.isSystemEvent(chatMessage) ||
                    TeamsUtil.isMeetingEvent(chatMessage)
            ) {
                continue;
            }
            sort(chatMessage.getReplies(), repliesComparator);
            processedDate = updateWorkDate(chatMessage, processedDate);
            addToHtml(ChatMessageInHtmlBuilder.generateMessage(chatMessage));
        }

        if (processedDate != null) {
            addToHtml(ChatMessageInHtmlBuilder.generateDateSeparator(processedDate));
            return true;
        }
        return false;
    }

    /**
     * Null lists are passed over, so a message without a reply list goes through unchanged.
     */
    private void sort(List<ChatMessage> chatMessages, Comparator<ChatMessage> sortComparator) {
        if (chatMessages != null) {
            chatMessages.sort(sortComparator);
        }
    }

    /**
     * Pages through root rows 100 at a time and prepares the blobs of each page before reading its
     * messages.
     */
    private boolean readAndAddAllMessagesFromDB() {
        ChatMessageRow chatMessageFilter = new ChatMessageRow();
        chatMessageFilter.setColumnValue(ChatMessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
        chatMessageFilter.setColumnValue(ChatMessageRow.POINT_ID_INDEX, allPointIds);
        chatMessageFilter.setChannelId(sourceChannelRow.getId());
        // Unlike the reply filter, this one sets the reply-to external id (column 2) to
        // Row.NULL_VALUE, so only root messages match. The status and point filters are the same.
        chatMessageFilter.setColumnValue(ChatMessageRow.REPLY_TO_EXTERNAL_ID_INDEX, Row.NULL_VALUE);

        DaoCriteria.Builder criteria = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(100);

        List<ChatMessageRow> chatMessageRows;
        Timestamp processedDate = null;
        do {
            chatMessageRows = getSessionFactory().getDaoFactory().getChatMessageDao().getRecursiveByCreated(chatMessageFilter, criteria);
            // The offset advances before the page is processed, giving 0, 100, 200 and so on; the
            // loop ends on the first empty page, so one final empty query is always made.
            criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());

            // Blobs for the whole page are prepared in one call, before getSavedChatMessage reads
            // them row by row.
            RepositoryUtil.prepareBlobsForRows(getSessionFactory(), chatMessageRows, pointRow,
                    BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);

            for (ChatMessageRow chatMessageRow : chatMessageRows) {
                ChatMessage chatMessage = getSavedChatMessage(chatMessageRow);
                // Replies are attached before the skip checks, so those checks receive the message
                // with its thread.
                updateWithReplies(chatMessageRow, chatMessage);

                if (TeamsUtil.isFullChatMessageChainDeleted(chatMessage) ||
                        TeamsUtil.isSystemEvent(chatMessage) ||
                        TeamsUtil.isMeetingEvent(chatMessage)
                ) {
                    continue;
                }
                processedDate = updateWorkDate(chatMessage, processedDate);
                addToHtml(ChatMessageInHtmlBuilder.generateMessage(chatMessage));
            }
        } while (!chatMessageRows.isEmpty());

        if (processedDate != null) {
            addToHtml(ChatMessageInHtmlBuilder.generateDateSeparator(processedDate));
            return true;
        }
        return false;
    }

    /**
     * Adds to the parent's reply list every saved reply row, matched by the parent's external id,
     * that the list does not already hold.
     */
    private void updateWithReplies(ChatMessageRow parentChatMessageRow, ChatMessage parentChatMessage) {
        ChatMessageRow chatMessageFilter = new ChatMessageRow();
        chatMessageFilter.setColumnValue(ChatMessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
        chatMessageFilter.setColumnValue(ChatMessageRow.POINT_ID_INDEX, allPointIds);
        chatMessageFilter.setChannelId(parentChatMessageRow.getChannelId());
        chatMessageFilter.setReplyToExternalId(parentChatMessageRow.getExternalId());

        DaoCriteria.Builder criteria = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(100);

        List<ChatMessageRow> chatMessageRows;
        do {
            // Same paging as the root query: offsets 0, 100, 200 and so on, until an empty page is
            // returned.
            chatMessageRows = getSessionFactory().getDaoFactory().getChatMessageDao().getRecursive(chatMessageFilter, criteria);
            criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());

            RepositoryUtil.prepareBlobsForRows(getSessionFactory(), chatMessageRows, pointRow,
                    BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);

            for (ChatMessageRow chatMessageRow : chatMessageRows) {
                // A row is added only when no existing reply id equals its external id, so replies
                // already inside the saved message are not duplicated; getReplies must return a
                // non-null list that accepts add.
                Optional<ChatMessage> reply = parentChatMessage.getReplies().stream()
                        .filter(r -> Objects.equals(chatMessageRow.getExternalId(), r.getId()))
                        .findFirst();
                if (!reply.isPresent()) {
                    ChatMessage replyItem = getSavedChatMessage(chatMessageRow);
                    parentChatMessage.getReplies().add(replyItem);
                }
            }

        } while (!chatMessageRows.isEmpty());
    }

    /**
     * A new day separator starts for a message on a different calendar day than the current date.
     * For example, with the current date day 5 10:00, day 5 18:00 adds nothing, and day 6 09:00 or
     * day 4 adds a separator and becomes current.
     */
    private Timestamp updateWorkDate(ChatMessage chatMessage, Timestamp processedDate) {
        if (processedDate == null ||
                !DateUtils.isSameDay(chatMessage.getCreatedDateTime(), processedDate)
        ) {
            processedDate = chatMessage.getCreatedDateTime();
            // The separator is written before the caller writes the message, so it heads that
            // day's messages.
            addToHtml(ChatMessageInHtmlBuilder.generateDateSeparator(processedDate));
        }
        return processedDate;
    }

    /**
     * Reads the message blob stored for the row at the savepoint, using the V3 layout when
     * SessionUtil reports it, then strips attachments and counts the message.
     */
    private ChatMessage getSavedChatMessage(ChatMessageRow chatMessageRow) {
        getSessionFactory().debug("Print row recovery chat message: id: \"{}\" => \"{}\" => \"{} ({})\"",
                chatMessageRow.getId(),
                chatMessageRow.getExternalId(),
                chatMessageRow.getAuthorName(),
                chatMessageRow.getBodyText()
        );

        ChatMessage chatMessage = getSessionFactory().getDaoFactory().getFileDao().read(chatMessageRow, pointRow, ChatMessage.class,
                SessionUtil.isV3(getSessionFactory(), pointRow), BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
        clearMessageBody(chatMessage);
        // Every read is counted, including replies and messages that are later skipped.
        getSessionFactory().getDetailedChatMessages().getProcessedCount().incrementAndGet();
        return chatMessage;
    }

    private void clearMessageBody(ChatMessage chatMessage) {
        if (chatMessage.getBody() != null && chatMessage.getBody().getContent() != null) {
            // The non-greedy match removes each attachment element on its own: "a<attachment
            // id=1></attachment>b" becomes "ab". Without DOTALL the dot does not cross line
            // breaks, so an element spanning lines is kept.
            String clearedContent = chatMessage.getBody().getContent().replaceAll("<attachment.*?</attachment>", "");
            chatMessage.getBody().setContent(clearedContent);
        }
    }

    /**
     * Creates a web tab in the target channel whose website and content URL are both the sharing
     * link of the uploaded page.
     */
    private void addHtmlFileAsMessageTab(CreateSharingLinkResponse uploadedFileLink, String tabMessagesName) {
        TeamsTabConfiguration configuration = new TeamsTabConfiguration();
        configuration.setWebsiteUrl(uploadedFileLink.getLink().getWebUrl());
        configuration.setContentUrl(uploadedFileLink.getLink().getWebUrl());

        Tab newTab = new Tab();
        newTab.setDisplayName(tabMessagesName);
        newTab.setConfiguration(configuration);
        final String teamAppId  = "com.microsoft.teamspace.tab.web";
        newTab.setTeamAppBind(TeamsUtil.generateV1TeamAppBindUrl(teamAppId));

        getSessionFactory().debug("Try to create new tab with messages: \"{}\"", newTab.toString());

        String path = String.join("/", "teams", targetTeamEid, "channels", targetChannelEid, "tabs");
        GateCriteria criteria = Office365Util.createCriteriaV1(path)
                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                .setBody(newTab, BodyFormat.OBJECT);

        try {
            Tab createdTab = getSessionFactory().getGateFactory().getTabGate().create(criteria);
            getSessionFactory().getDetailedTabs().getProcessedCount().incrementAndGet();
            getSessionFactory().info("Added chat message tab: \"{}\", tab eid: {}", tabMessagesName, createdTab.getId());
            getSessionFactory().debug("Created tab: \"{}\"", createdTab.toString());
        } catch (CommonException ex) {
            // A channel whose tab list is already full becomes a RESOURCE_OVERLOADED error with
            // the matching protocol id; a bad gateway or missing item is only logged, so the
            // restore ends without a tab; any other error is rethrown.
            if (TeamsUtil.isBadRequestException(ex) && TeamsUtil.isChannelAlreadyHas(ex)) {
                throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.TEAMS_CHANNEL_TABS_ALREADY_HAS_MAX.getCode())
                        .setCode(ExceptionCode.RESOURCE_OVERLOADED)
                        .setMessage(ex.getMessage())
                        .setDescription(null)
                        .build();
            }
            if (TeamsUtil.isBadGatewayException(ex) || TeamsUtil.isItemNotFoundException(ex)) {
                getSessionFactory().info("Unable to restore tab to path: {}, tab: {}", path, newTab);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Uploads the temp file into the target channel folder through an upload session, then looks
     * up the stored item and returns a sharing link for it.
     */
    private CreateSharingLinkResponse uploadFile(String fileName) {
        ODataType systemInfo = new ODataType();
        systemInfo.setType("microsoft.graph.fileSystemInfo");

        UploadItemRequest itemRequest = new UploadItemRequest();
        itemRequest.setName(fileName);
        itemRequest.setFileSystemInfo(systemInfo);

        UploadRequest uploadRequest = new UploadRequest();
        uploadRequest.setItem(itemRequest);

        String targetDriveEid = TeamsUtil.getTeamDrive(getSessionFactory(), targetTeamEid).getId();
        String targetParentFolderEid = TeamsUtil.getChannelsFolder(getSessionFactory(), targetTeamEid, targetChannelEid).getId();

        String targetDrivePath = String.join("/", "drives", targetDriveEid, "items", targetParentFolderEid);
        // The file is addressed by name under the folder, as
        // drives/{drive}/items/{folder}:/{name}:/createUploadSession, sent as PUT.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", targetDrivePath + ":", fileName + ":", "createUploadSession"))
                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                .setBody(uploadRequest, BodyFormat.OBJECT)
                .setHttpMethod(HttpMethod.PUT);

        long totalSize = file.length();
        int attempts = 0;
        int invalidResponseAttempts = 0;
        try {
            while (true) {
                // Each retry opens a new upload session and reads the file again from its start.
                UploadSessionResponse uploadSession = getSessionFactory().getGateFactory()
                        .getDriveItemGate()
                        .createUploadSession(criteria);

                // The chunk size is odRecoveryChunkSize, 20 MiB by default, capped at the file
                // size: a 5 MiB file is sent as a single 5 MiB chunk, and a 50 MiB file uses 20
                // MiB chunks.
                long chunkSize = Math.min(ApplicationContextProvider.getLongEnvironmentProperty("odRecoveryChunkSize",
                        20 * 1024 * 1024L), totalSize);
                Chunk chunk = new Chunk(totalSize, chunkSize);

                Consumer<byte[]> callback = configUploadCallback(fileName, chunk, uploadSession.getUploadUrl());
                try (InputStream is = Files.newInputStream(file.toPath())) {
                    // readTo feeds the file to the callback; a normal return means every chunk was
                    // accepted, so the loop ends.
                    getSessionFactory().getDaoFactory().getFileDao().readTo(is, callback);
                    break;

                } catch (CommonException ex) {
                    // PARSE and RESOURCE_MODIFIED retry at once with a new session.
                    // RESOURCE_MODIFIED retries without a count. PARSE breaks out on its 102nd
                    // occurrence, after counter values 0 to 100 pass, and the item is looked up
                    // anyway.
                    if (Stream.of(ExceptionCode.PARSE, ExceptionCode.RESOURCE_MODIFIED).anyMatch(code -> Objects.equals(code, ex.getCode()))) {
                        getSessionFactory().warn("Endless repetition: {}", ex.getMessage());
                        if (Objects.equals(ExceptionCode.PARSE, ex.getCode()) && invalidResponseAttempts++ > 100) {
                            getSessionFactory().warn("Skip item because all attempts return an incorrect response \"{}\"", fileName);
                            break;
                        }
                    } else if (attempts++ < 20 && Objects.equals(ex.getCode(), ExceptionCode.ITEM_NOT_FOUND)) {
                        ThreadUtils.sleep(Constants.MILLIS_IN_MINUTE);
                    } else {
                        throw ex;
                    }
                }
            }
        } catch (IOException e) {
            CommonException.ignore(e);
            return null;
        }

        DriveItem driveItem = getDriveItem(targetDrivePath, fileName);
        return createLinkForFile(targetDriveEid, driveItem.getId());
    }

    /**
     * Retries the lookup after any exception, one minute apart: failures at counter values 0 to 20
     * sleep, so the 22nd failure is thrown after about 21 minutes of waiting.
     */
    private DriveItem getDriveItem(String targetDrivePath, String fileName) {
        String path = String.join("/", targetDrivePath + ":", fileName + ":");
        int attempts = 0;
        while (true) {
            try {
                return getSessionFactory().getGateFactory()
                        .getDriveItemGate()
                        .get(Office365Util.createCriteriaV1(path));
            } catch (Exception ex) {
                if (attempts++ > 20) {
                    throw CommonException.build(ex);
                }
                ThreadUtils.sleep(Constants.MILLIS_IN_MINUTE);
            }
        }
    }

    /**
     * Requests a view-only link scoped to the organization for the uploaded item.
     */
    private CreateSharingLinkResponse createLinkForFile(String targetDriveEid, String driveItemEid) {
        CreateSharingLinkRequest createSharingLinkRequest = new CreateSharingLinkRequest();
        createSharingLinkRequest.setType(CreateSharingLinkRequest.Type.VIEW);
        createSharingLinkRequest.setScope(CreateSharingLinkRequest.Scope.ORGANIZATION);

        String path = String.join("/", "drives", targetDriveEid, "items", driveItemEid, "createLink");
        GateCriteria criteria = Office365Util.createCriteriaV1(path)
                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                .setBody(createSharingLinkRequest, BodyFormat.OBJECT)
                .setHttpMethod(HttpMethod.POST);

        return getSessionFactory().getGateFactory().getDriveItemGate().createSharingLink(criteria);
    }

    /**
     * Builds the uploader that readTo calls for each block; every block is sent at
     * chunk.getStart(), and chunk.next() advances only after success.
     */
    private Consumer<byte[]> configUploadCallback(String fileName, Chunk chunk, String uploadUrl) {

        return data -> {
            // Empty blocks and zero-size files send nothing and leave the chunk position
            // unchanged.
            if (data.length == 0 || chunk.getChunkSize() == 0) {
                return;
            }

            boolean uploaded = false;
            int attempts = 5;
            do {
                String nextExpectedRanges = getSessionFactory().getGateFactory()
                        .getDriveItemGate()
                        .upload(uploadUrl, chunk.getStart(), data, chunk.getTotalSize());

                // A null response counts as uploaded. "Unauthorized" waits and retries, at most 5
                // tries in total. Any other string also counts as uploaded. After five
                // "Unauthorized" replies the upload fails.
                if (Objects.nonNull(nextExpectedRanges)) {
                    if ("Unauthorized".equals(nextExpectedRanges)) {
                        getSessionFactory().warn("Cannot upload chunk for \"{}\". Range \"{}\". (HTTP {})",
                                fileName, chunk.getAsRange(), "401");
                        ThreadUtils.sleep(RestUtil.getRetryAfter("1"), TimeUnit.MINUTES);
                        attempts--;
                    } else {
                        getSessionFactory().info("Processed file with chat messages: \"{}\". Range \"{}\". Chunk size: \"{}\"",
                                fileName, chunk.getAsContentRange(), chunk.getChunkSize());
                        uploaded = true;
                    }
                } else {
                    uploaded = true;
                }
            } while (!uploaded && attempts > 0);
            if (uploaded) {
                chunk.next();
            } else {
                // The exception propagates out of readTo into uploadFile's handler, which rethrows
                // it unless its code is one of those handled there.
                throw CommonException.build("Cannot upload chunk for \"%s\". Range \"%s\"", fileName, chunk.getAsRange());
            }
        };
    }

    /**
     * Opens the file in append mode on every call, so fragments land in call order; a write error
     * is logged rather than thrown, and rendering continues.
     */
    private void addToHtml(String text) {
        try (FileWriter fw = new FileWriter(file, true);
             BufferedWriter bw = new BufferedWriter(fw);
             PrintWriter out = new PrintWriter(bw)) {
            out.print(text);
        } catch (IOException e) {
            getSessionFactory().error(e);
        }
    }

}
