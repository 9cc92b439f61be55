/*
 * Static helpers shared by the Teams backup and recovery code: they turn stored team, channel, tab
 * and chat message rows into protobuf items and slash-joined vid paths, and they call Graph
 * endpoints through the session factory's gates to find or create team members, drives, channel
 * folders and installed apps. Most methods take a TeamsSessionFactory, which supplies the DAO
 * factory for stored rows and blobs, the gate factory for remote calls, and a per-session value
 * cache that holds the installed and supported app lists and user-to-member id mappings. Recovery
 * code reads its options and target team and channel from the session's protobuf parameters
 * through ProtobufUtil. Several predicates classify messages, channels, tabs and gate exceptions
 * so that callers can decide what to back up, skip or retry.
 */
package com.company.office365.teams.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.Version;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.gate.model.item.Folder;
import com.company.office365.onedrive.gate.model.item.UploadItemRequest;
import com.company.office365.onedrive.handler.recovery.RecoveryDriveItemHandler;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.UserType;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.teams.dao.model.ChannelMetadataRow;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.Channel;
import com.company.office365.teams.gate.model.ChannelMembershipType;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.gate.model.ChatMessageAttachment;
import com.company.office365.teams.gate.model.ChatMessageHolder;
import com.company.office365.teams.gate.model.ChatMessageType;
import com.company.office365.teams.gate.model.InstalledApp;
import com.company.office365.teams.gate.model.Member;
import com.company.office365.teams.gate.model.MessageIdentity;
import com.company.office365.teams.gate.model.Tab;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.HtmlUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public abstract class TeamsUtil {

    /**
     * Keys into the session factory's value cache; the lists stored under them are filled on first
     * use and then reused for the whole session.
     */
    public static final String CACHED_VALUE_KEY_INSTALLED_APPS = "cachedValueInstalledApps";
    public static final String CACHED_VALUE_KEY_SUPPORTED_APPS = "cachedValueSupportedApps";
    /**
     * Prefix for ids of folders that exist only in the browsing tree, such as a team's messages
     * and tabs folders, and not in the remote service.
     */
    public static final String FAKE_PREFIX = "fake_";

    public static final String FAKE_TEAM_MESSAGES_FOLDER_ID = FAKE_PREFIX + "team_messages_folder_id_";
    public static final String FAKE_TEAM_TABS_FOLDER_ID = FAKE_PREFIX + "team_tabs_folder_id_";
    /**
     * Value written into a Member's type before it is sent to the team members endpoint.
     */
    public static final String URL_PARAMS_ADD_TEAM_MEMBER = "#microsoft.graph.aadUserConversationMember";
    /**
     * Format pattern filled with a user id and turned into a full v1 URI by generateMemberBindUrl.
     */
    public static final String URL_PATTERN_BIND_TEAM_MEMBER = "users('%s')";
    public static final String URL_PATTERN_BIND_TEAM_APP = "appCatalogs/teamsApps";

    public static final String DELETED_MESSAGE_BODY_TEXT = "This message has been deleted.";
    /**
     * Placeholder body text used when a message has neither content nor summary but carries
     * attachments.
     */
    private static final String HAS_ATTACHMENT_MESSAGE_BODY_TEXT = "Attachment/s";

    /**
     * Fragments searched for inside gate exception messages by the is...Exception predicates
     * below; the match is a plain substring test.
     */
    private static final String ERROR_MESSAGE_CHANNEL_NAME_EXIST = "Channel name already existed, please use other name";
    private static final String ERROR_CHANNEL_ALREADY_HAS = "The channel already has";
    private static final String ERROR_MESSAGE_EXCEED_CHANNEL_COUNT = "This team has exceeded the Max allowed channels";
    private static final String ERROR_ITEM_NOT_FOUND_EXIST = "NotFound";
    private static final String ERROR_BAD_GATEWAY = "BadGateway";
    private static final String ERROR_BAD_REQUEST = "BadRequest";

    /**
     * Lowest build versions that can hold a chat message pack: the first applies to every backup
     * point, the second also applies to incremental ones.
     */
    private static final String MINIMAL_BUILD_VERSION_CHAT_MESSAGE_PACK_EXIST = "11.0.0.83905";
    private static final String MINIMAL_BUILD_VERSION_CHAT_MESSAGE_PACK_INCREMENTAL = "11.0.1.895557";

    public static final String MEETING_REFERENCE_TYPE = "meetingReference";
    public static final String PAYMENT_MODEL_PARAMETER = "model";
    public static final String PAYMENT_MODEL_VALUE_B = "B";

    /**
     * Length limits for team, channel, tab, description and tag names.
     */
    public static final int MAX_TEAM_LENGTH = 255;
    public static final int MAX_TEAM_CHANNEL_LENGTH = 50;
    public static final int MAX_TEAM_CHANNEL_TAB_LENGTH = 127;
    public static final int MAX_TEAM_DESCRIPTION_LENGTH = 1024;
    public static final int MAX_TEAM_TAG_LENGTH = 40;


    /**
     * Role lists sent when adding a member: owners get ["owner"], every other user type gets an
     * empty list.
     */
    public static final List<String> MEMBER_OWNER_ROLES = Collections.singletonList("owner");
    public static final List<String> MEMBER_EMPTY_ROLES = Collections.emptyList();

    /**
     * Display-name prefixes of tab apps whose content is a file; isTabWithFileContent tests a
     * tab's app name against these.
     */
    private static final Map<String, List<String>> MAP_FILE_CONTENT_TEAM_APPS = new HashMap<>();

    static {
        // Each key maps to a one-element list holding the same name, so the key returned after a
        // prefix match is also the matched prefix.
        MAP_FILE_CONTENT_TEAM_APPS.put("Word", Collections.singletonList("Word"));
        MAP_FILE_CONTENT_TEAM_APPS.put("Excel", Collections.singletonList("Excel"));
        MAP_FILE_CONTENT_TEAM_APPS.put("PowerPoint", Collections.singletonList("PowerPoint"));
        MAP_FILE_CONTENT_TEAM_APPS.put("PDF", Collections.singletonList("PDF"));
    }

    /**
     * Prefixes of all tab apps that count as supported: the file-content apps plus several web and
     * list apps. getTabType and getSupportedAppIds test against it.
     */
    private static final Map<String, List<String>> MAP_SUPPORTED_TEAM_APPS;

    static {
        MAP_SUPPORTED_TEAM_APPS = new HashMap<>();
        // Copying the file-content map first keeps it a subset of the supported map, so a tab with
        // file content is also a supported tab.
        MAP_SUPPORTED_TEAM_APPS.putAll(MAP_FILE_CONTENT_TEAM_APPS);
        MAP_SUPPORTED_TEAM_APPS.put("Website", Collections.singletonList("Website"));
        MAP_SUPPORTED_TEAM_APPS.put("Visio", Collections.singletonList("Visio"));
        MAP_SUPPORTED_TEAM_APPS.put("Document Library", Collections.singletonList("Document Library"));
        MAP_SUPPORTED_TEAM_APPS.put("SharePoint", Collections.singletonList("SharePoint"));
        MAP_SUPPORTED_TEAM_APPS.put("SharePoint Pages", Collections.singletonList("SharePoint Pages"));
        MAP_SUPPORTED_TEAM_APPS.put("Lists", Collections.singletonList("Lists"));
    }

    /**
     * Builds a browsing item for a channel from its vid and display name.
     */
    public static JavaProtocol.BaseItem.Builder channelRowToProtobufBuilder(ChannelRow row) {
        return JavaProtocol.BaseItem.newBuilder()
                .setId(row.toVid())
                .setName(row.getDisplayName());
    }

    public static JavaProtocol.Office365Info.ChatMessageItem.Builder chatMessageRowToProtobufBuilder(ChatMessageRow row) {
        // The subject falls back to the body text when empty, so plain replies still show a line
        // in the list.
        String subject = StringUtils.isEmpty(row.getSubject()) ? row.getBodyText() : row.getSubject();
        // Created and modified times are sent as whole seconds, by dividing the epoch milliseconds
        // by MILLIS_IN_SECOND.
        return JavaProtocol.Office365Info.ChatMessageItem.newBuilder()
                .setId(row.toVid())
                .setAuthor(row.getAuthorName())
                .setSubject(subject)
                .setCreated(row.getCreated().getTime() / Constants.MILLIS_IN_SECOND)
                .setModified(row.getModified().getTime() / Constants.MILLIS_IN_SECOND);
    }

    /**
     * Builds the vid path of a chat message as team, channel, the fake posts folder, then every
     * message above it in its reply chain, root first. For a reply C to B, and B a reply to A, the
     * result is "/team/channel/posts/A/B/C", with each part being that row's vid.
     */
    public static String getFullChatMessagePathVid(TeamsSessionFactory<?, ?> sessionFactory, PointRow pointRow, TeamRow teamRow,
                                                   ChannelRow channelRow, FolderRow fakePostsRow, ChatMessageRow chatMessageRow) {
        List<ChatMessageRow> chatMessageRows = getFullChatMessagePathRows(sessionFactory, pointRow, chatMessageRow);

        List<String> paths = new ArrayList<>();

        // The empty first element makes the joined path start with a slash.
        paths.add("");
        paths.add(teamRow.toVid());
        paths.add(channelRow.toVid());
        paths.add(fakePostsRow.toVid());

        paths.addAll(chatMessageRows.stream()
                .map(Row::toVid)
                .collect(Collectors.toList()));

        paths.add(chatMessageRow.toVid());

        return String.join("/", paths);
    }

    /**
     * Follows replyToExternalId upward one stored message at a time until a message with no parent
     * is reached. The rows are collected nearest parent first and then reversed so the root comes
     * first. A top-level message yields an empty list.
     */
    private static List<ChatMessageRow> getFullChatMessagePathRows(TeamsSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                                   ChatMessageRow chatMessageRow) {
        List<ChatMessageRow> chatMessageRows = new ArrayList<>();
        while (!StringUtils.isEmpty(chatMessageRow.getReplyToExternalId())) {
            chatMessageRow = sessionFactory.getDaoFactory().getChatMessageDao().getByExternalChatMessageId(pointRow, chatMessageRow.getReplyToExternalId());
            chatMessageRows.add(chatMessageRow);
        }

        // invert rows
        Collections.reverse(chatMessageRows);

        return chatMessageRows;
    }

    /**
     * Builds the browsing item for a tab; its type is the supported app name the tab's type starts
     * with, or the raw type when none matches.
     */
    public static JavaProtocol.Office365Info.ChannelTabItem.Builder tabRowToProtobufBuilder(TabRow row) {
        return JavaProtocol.Office365Info.ChannelTabItem.newBuilder()
                .setId(row.toVid())
                .setName(row.getDisplayName())
                .setType(getTabType(row.getType()))
                .setUrl(row.getWebUrl())
                ;
    }

    /**
     * Returns the key of the first supported name that prefixes appDisplayName, e.g. "Word Online"
     * gives "Word"; with no match the display name itself comes back unchanged.
     */
    private static String getTabType(String appDisplayName) {
        for (Map.Entry<String, List<String>> entry : MAP_SUPPORTED_TEAM_APPS.entrySet()) {
            for (String supportedAppName : entry.getValue()) {
                if (appDisplayName.startsWith(supportedAppName)) {
                    return entry.getKey();
                }
            }
        }
        return appDisplayName;
    }

    /**
     * Builds the vid path of a file or folder in a channel's files. The drive's vid is inserted
     * only for the primary channel, and driveItemRow may be null to get the path of the channel
     * (or drive) level itself; otherwise its ancestors from OneDriveUtil come next, then the item.
     */
    public static String getFullTeamDriveItemPathVid(TeamsSessionFactory<?, ?> sessionFactory, TeamRow teamRow,
                                                   ChannelRow channelRow, DriveRow driveRow, DriveItemRow driveItemRow) {
        List<String> paths = new ArrayList<>();

        paths.add("");
        paths.add(teamRow.toVid());
        paths.add(channelRow.toVid());
        if (channelRow.getIsPrimaryChannel()) {
            paths.add(driveRow.toVid());
        }

        if (driveItemRow != null) {
            List<DriveItemRow> driveItemRows = OneDriveUtil.getFullDriveItemPathRows(sessionFactory, driveItemRow);

            paths.addAll(driveItemRows.stream()
                    .map(Row::toVid)
                    .collect(Collectors.toList()));

            paths.add(driveItemRow.toVid());
        }

        return String.join("/", paths);
    }

    /**
     * Reads the document drive of the team's group through "groups/{id}/drive".
     */
    public static Drive getTeamDrive(TeamsSessionFactory<?, ?> sessionFactory, String teamExternalId) {

        GateCriteria criteria = Office365Util.createCriteriaV1(
                String.join("/", "groups", teamExternalId, "drive")
        );

        return sessionFactory.getGateFactory().getDriveGate().get(criteria);
    }


    /**
     * Asks for the channel's files folder, retrying on any Throwable with a 10 second pause. The
     * counter is compared before it is raised, so failures at counts 0 through 20 sleep (21
     * pauses, about 3.5 minutes) and the 22nd failure returns null instead of throwing. Callers
     * treat null as "not found" and can fall back, as findChannelFolder does.
     */
    public static DriveItem getChannelsFolder(TeamsSessionFactory<?, ?> sessionFactory, String teamEid, String channelEid) {
        int attempts = 0;
        while (true) {
            try {
                return sessionFactory.getGateFactory().getDriveItemGate()
                        .get(Office365Util.createCriteriaV1(
                                String.join("/", "teams", teamEid, "channels", channelEid, "filesFolder")
                        ));
            } catch (Throwable th) {
                if (attempts++ <= 20) {
                    ThreadUtils.sleep(10L, TimeUnit.SECONDS);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Restores the direct children of a stored channel root folder into the target drive folder,
     * one page of 100 rows at a time. Each page's files get their blobs prepared in one batch
     * first, then every child, folder or file, is passed to a RecoveryDriveItemHandler that shares
     * recoveryQueue. The loop ends on the first empty page.
     */
    public static void restoreChannelDriveItems(TeamsSessionFactory<?, ?> sessionFactory, PointRow pointRow, String sourceChannelRootDriveItemId,
                                                String targetDrivePath, String targetDriveItemEid,
                                                BlockingQueue<RecoveryDriveItemHandler> recoveryQueue) {
        DaoCriteria.Builder criteria = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(100);
        List<DriveItemRow> channelDriveItems;
        do {
            channelDriveItems = sessionFactory.getDaoFactory().getDriveItemDao().getChildrenDriveItemRows(pointRow, sourceChannelRootDriveItemId, criteria);

            // The offset is raised right after the read, so pages start at 0, 100, 200 and so on;
            // an empty page after the last full one ends the loop.
            criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());

            // Folders hold no blob, so only non-container rows are passed to prepareBlobsForRows.
            List<DriveItemRow> channelFiles = channelDriveItems.stream()
                    .filter(di -> !di.isContainer())
                    .collect(Collectors.toList());

            if (!channelFiles.isEmpty()) {
                OneDriveUtil.prepareBlobsForRows(sessionFactory, channelFiles, pointRow);
            }

            for (DriveItemRow driveItemRow : channelDriveItems) {
                // Handlers run in page order; any nested content of folders is left to the handler
                // and the queue.
                RecoveryDriveItemHandler handler = new RecoveryDriveItemHandler(driveItemRow, targetDrivePath, targetDriveItemEid, true, recoveryQueue);
                Handler.handle(handler, sessionFactory);
            }

        } while (!channelDriveItems.isEmpty());

    }

    public static String getBodyAsText(ChatMessage chatMessage) {
        // The text comes from the body content, then the summary, then a placeholder when
        // attachments exist. Tags, line breaks and "&nbsp;" are then turned into plain single-line
        // text.
        String text = CommonUtils.valueOrDefault(chatMessage.getBody().getContent(), chatMessage.getSummary());

        // A second fallback to the summary, with an empty string when there is no summary either,
        // so the checks and replacements below work on text.
        if (StringUtils.isEmpty(text)) {
            text = CommonUtils.valueOrDefault(chatMessage.getSummary(), "");
        }

        if (StringUtils.isEmpty(text) && chatMessage.getAttachments() != null && (chatMessage.getAttachments().size() > 0)) {
            text = HAS_ATTACHMENT_MESSAGE_BODY_TEXT;
        }

        text = HtmlUtils.clearTags(text);
        // Carriage returns and line feeds each become one space, so "a\r\nb" turns into "a  b".
        text = text.replaceAll("[\\r\\n]", " ");
        text = text.replaceAll("&nbsp;", " ");

        // The final text is passed through a PostgreSQL correction before it is returned for
        // storage.
        return HtmlUtils.correctValuePgSQL(text);
    }


    /**
     * A message counts as a system event only when it has no sender and its type is
     * UNKNOWN_FUTURE_VALUE; a typed message without a sender does not.
     */
    public static boolean isSystemEvent(ChatMessage chatMessage) {
        return (chatMessage.getFrom() == null) &&
                (ChatMessageType.UNKNOWN_FUTURE_VALUE.equals(chatMessage.getMessageType()));
    }

    /**
     * True when any attachment has the meetingReference content type; a null attachment list
     * counts as empty.
     */
    public static boolean isMeetingEvent(ChatMessage chatMessage) {
        List<ChatMessageAttachment> attachments = chatMessage.getAttachments();
        if (Objects.isNull(attachments)) {
            attachments = Collections.emptyList();
        }

        return attachments.stream().anyMatch(n -> Objects.equals(MEETING_REFERENCE_TYPE, n.getContentType()));
    }

    /**
     * True when the message is deleted and so is every reply; a deleted message with a null or
     * empty reply list also counts. One live reply makes the whole chain not deleted.
     */
    public static boolean isFullChatMessageChainDeleted(ChatMessage chatMessage) {
        if (!hasChatMessageDeletedStatus(chatMessage)) {
            return false;
        }

        if (chatMessage.getReplies() != null && !chatMessage.getReplies().isEmpty()) {
            return chatMessage.getReplies().stream().allMatch(reply -> hasChatMessageDeletedStatus(reply));
        }

        return true;
    }

    /**
     * A message is considered deleted exactly when its deletedDateTime is set.
     */
    public static boolean hasChatMessageDeletedStatus(ChatMessage chatMessage) {
        return chatMessage.getDeletedDateTime() != null;
    }

    /**
     * Turns "users('id')" into a full v1 URI, used as the userBind of a member request.
     */
    public static String generateMemberBindUrl(String userId) {
        GateCriteria userPath = Office365Util.createCriteriaV1(String.format(URL_PATTERN_BIND_TEAM_MEMBER, userId));
        return userPath.getUri();
    }

    /**
     * Turns "appCatalogs/teamsApps/{id}" into a full v1 URI for binding a tab to its app.
     */
    public static String generateV1TeamAppBindUrl(String tabAppId) {
        GateCriteria appPath = Office365Util.createCriteriaV1(String.join("/", URL_PATTERN_BIND_TEAM_APP, tabAppId));
        return appPath.getUri();
    }

    /**
     * Makes the user a member of the team with the right role: a new member is created when none
     * matches by id or mail, and an existing member is updated only when their owner status
     * differs from the wanted one. Either way the user's external id is then cached against the
     * member's user id for later lookups within the session.
     */
    public static void addUserAsTeamMember(TeamsSessionFactory<?, ?> sessionFactory, String externalTeamId, UserRow userRow) {
        sessionFactory.isAborted();

        Member member = new Member();
        member.setType(URL_PARAMS_ADD_TEAM_MEMBER);
        // Role is chosen from the stored user type: OWNER gets ["owner"], any other type gets no
        // roles, which the service treats as a plain member.
        member.setRoles(UserType.OWNER.equals(userRow.getType()) ? TeamsUtil.MEMBER_OWNER_ROLES : TeamsUtil.MEMBER_EMPTY_ROLES);

        Member teamMember = findTeamMember(sessionFactory, externalTeamId, userRow);
        if (teamMember == null) {
            // userBind is set only for creation; an update sends the type and roles alone.
            member.setUserBind(generateMemberBindUrl(userRow.getExternalId()));

            GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "teams", externalTeamId, "members"))
                    .setBody(member, BodyFormat.OBJECT);

            teamMember = sessionFactory.getGateFactory().getMemberGate().create(criteria);
        } else {
            List<String> currentRoles = teamMember.getRoles();
            // Only the owner role is compared. ["owner"] against [] triggers an update; null
            // current roles never trigger one.
            if (currentRoles != null && currentRoles.containsAll(MEMBER_OWNER_ROLES) != member.getRoles().containsAll(MEMBER_OWNER_ROLES)) {
                GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "teams", externalTeamId, "members", teamMember.getId()))
                        .setBody(member, BodyFormat.OBJECT);

                sessionFactory.getGateFactory().getMemberGate().update(criteria);
            }
        }

        // teamMember is either the created member or the matching one found earlier, so the
        // mapping is cached for both paths, even when no update was needed.
        sessionFactory.putCachedValue(userRow.getExternalId(), teamMember.getUserId());
    }

    /**
     * Pages through the team's members and returns the first one whose user id equals the user's
     * external id or whose email equals the user's mail; null when no page holds a match.
     */
    private static Member findTeamMember(TeamsSessionFactory<?, ?> sessionFactory, String externalTeamId, UserRow userRow) {
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "teams", externalTeamId, "members"));
        IteratorGate<Member> iteratorGate = sessionFactory.getGateFactory().getMemberGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Member> members = getMembers(iteratorGate);

            for (Member member : members) {
                // Null member fields are compared as empty strings, so a member without an email
                // still compares cleanly against the user's mail.
                if (Objects.equals(userRow.getExternalId(), CommonUtils.valueOrEmpty(member.getUserId()))
                        || Objects.equals(userRow.getMail(), CommonUtils.valueOrEmpty(member.getEmail()))) {
                    return member;
                }
            }
        }
        return null;
    }

    /**
     * Reads the next page of members, retrying a CommonException after sleeping MILLIS_IN_MINUTE.
     * Failures at counts 0 through 19 sleep (20 pauses), and the 21st failure rethrows the
     * exception.
     */
    private static List<Member> getMembers(IteratorGate<Member> iteratorGate) {
        int attempts = 0;
        while (true) {
            try {
                return iteratorGate.next();
            } catch (CommonException ex) {
                if (attempts++ < 20) {
                    ThreadUtils.sleep(Constants.MILLIS_IN_MINUTE);
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * For an incremental point, loads the chat message pack stored at its parent point, which is
     * the pack the incremental run builds on; any other backup type gets null.
     */
    public static ChatMessageHolder findLastFullMessagePack(TeamsSessionFactory<?, ?> sessionFactory, PointRow pointRow, ChannelRow channelRow) {
        if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            PointRow pointFilter = new PointRow();
            pointFilter.setId(pointRow.getParentId());

            PointRow parentPointRow = sessionFactory.getDaoFactory().getPointDao().get(pointFilter);

            return loadChatMessageHolder(sessionFactory, parentPointRow, channelRow);
        }

        return null;
    }

    /**
     * Reads the ChatMessageHolder stored for a channel at a point. It returns null when the
     * channel has no metadata row, when the blob file does not exist, or when the read throws a
     * CommonException, which is logged as a warning instead of being raised.
     */
    public static ChatMessageHolder loadChatMessageHolder(TeamsSessionFactory<?, ?> sessionFactory, PointRow pointRow, ChannelRow channelRow) {
        ChannelMetadataRow channelMetadataRow = sessionFactory.getDaoFactory().getChannelMetadataDao().get(pointRow, channelRow);
        if (channelMetadataRow == null) {
            return null;
        }

        try {
            // The file lookup first confirms that a pack blob exists before the read is attempted.
            File file = sessionFactory.getDaoFactory().getFileDao().getFile(channelMetadataRow, pointRow, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK);
            if (!file.exists()) {
                return null;
            }

            return sessionFactory.getDaoFactory().getFileDao().read(
                    channelMetadataRow,
                    pointRow,
                    ChatMessageHolder.class,
                    true,
                    BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK
            );
        } catch (CommonException ex) {
            CommonException.ignore(ex);

            sessionFactory.warn("Not exist/cannot open ChatMessageHolder for channel \"{}\"", channelRow.getId());
            return null;
        }
    }

    public static boolean canExistChatMessagePack(PointRow pointRow) {
        return Version.parse(pointRow.getVersion()).greaterThen(MINIMAL_BUILD_VERSION_CHAT_MESSAGE_PACK_EXIST) &&
                (!Objects.equals(pointRow.getType(), BackupType.INCREMENTAL) ||
                        Version.parse(pointRow.getVersion()).greaterThen(MINIMAL_BUILD_VERSION_CHAT_MESSAGE_PACK_INCREMENTAL));
    }

    /**
     * Chooses a display author for a message: system events get "App event", and otherwise the
     * sender's user, application and conversation are checked in turn, each later one overwriting
     * the earlier. A sender with both a user and an application is therefore shown as
     * "Application: <name>". With no sender or no usable part the result is "Unknown author".
     */
    public static String getChatMessageAuthorName(ChatMessage dto) {
        if (TeamsUtil.isSystemEvent(dto)) {
            return "App event";
        }

        MessageIdentity identity = dto.getFrom();

        String messageAuthorName = null;
        if (Objects.nonNull(identity)) {
            if (identity.getUser() != null) {
                messageAuthorName = getUserNameFromMsUser(identity.getUser());
            }
            if (identity.getApplication() != null) {
                messageAuthorName = "Application: " + identity.getApplication().getDisplayName();
            }
            if (identity.getConversation() != null) {
                messageAuthorName = "Conversation: " + identity.getConversation().getDisplayName();
            }
        }
        return messageAuthorName != null ? messageAuthorName : "Unknown author";
    }

    /**
     * Display name, then user principal name, then mail; the first non-empty one wins.
     */
    private static String getUserNameFromMsUser(User user) {
        if (!StringUtils.isEmpty(user.getDisplayName())) {
            return user.getDisplayName();
        }
        if (!StringUtils.isEmpty(user.getUserPrincipalName())) {
            return user.getUserPrincipalName();
        }
        if (!StringUtils.isEmpty(user.getMail())) {
            return user.getMail();
        }
        return "Unknown author";
    }

    /**
     * Display name, then email, then the raw user id, which may itself be null.
     */
    public static String getMemberDisplayName(Member member) {
        if (!StringUtils.isEmpty(member.getDisplayName())) {
            return member.getDisplayName();
        }

        if (!StringUtils.isEmpty(member.getEmail())) {
            return member.getEmail();
        }

        return member.getUserId();
    }

    /**
     * Keeps only channels whose membership type is STANDARD; private, shared and other channel
     * types are left out of backup.
     */
    public static List<Channel> filterAllowedForBackupChannels(List<Channel> channels) {
        return channels.stream()
                .filter(TeamsUtil::isPublicChannel)
                .collect(Collectors.toList());
    }

    private static boolean isPublicChannel(Channel channel) {
        return Objects.equals(ChannelMembershipType.STANDARD, channel.getMembershipType());
    }

    /**
     * Keeps tabs whose app id is in supportedAppIds, dropping null tabs and tabs without an app. A
     * null or empty supported list gives a new empty list without looking at the tabs.
     */
    public static List<Tab> filterAllowedForBackupTabs(List<Tab> tabs, List<String> supportedAppIds) {
        if (supportedAppIds == null || supportedAppIds.isEmpty()) {
            return new ArrayList<>();
        }

        return tabs.stream()
                .filter(Objects::nonNull)
                .filter(tab -> tab.getTeamsApp() != null)
                .filter(tab -> supportedAppIds.contains(tab.getTeamsApp().getId()))
                .collect(Collectors.toList());
    }

    /**
     * Lists the team's installed apps with their definitions and app data expanded, caching the
     * list in the session on the first call. The cache key is fixed, so later calls on the same
     * session factory get the cached list whatever team id they pass.
     */
    public static List<InstalledApp> getInstalledTeamApps(TeamsSessionFactory<?, ?> sessionFactory, String externalTeamId) {
        @SuppressWarnings("unchecked")
        List<InstalledApp> installedTeamApps = (List<InstalledApp>) sessionFactory.peekCachedValue(CACHED_VALUE_KEY_INSTALLED_APPS);
        if (installedTeamApps == null) {
            installedTeamApps = sessionFactory.getGateFactory().getAppGate().list(
                    Office365Util.createCriteriaV1(String.join("/", "teams", externalTeamId, "installedApps"))
                            .setParam("$expand", "teamsAppDefinition,teamsApp")
            );

            sessionFactory.putCachedValue(CACHED_VALUE_KEY_INSTALLED_APPS, installedTeamApps);
        }
        return installedTeamApps;
    }

    /**
     * Derives the ids of installed apps whose display name starts with any supported name and
     * caches them in the session under their own fixed key. The installed list comes through
     * getInstalledTeamApps, so it shares that method's cache.
     */
    public static List<String> getSupportedAppIds(TeamsSessionFactory<?, ?> sessionFactory,
                                                  String externalTeamId) {
        @SuppressWarnings("unchecked")
        List<String> supportedAppIds = (List<String>) sessionFactory.peekCachedValue(CACHED_VALUE_KEY_SUPPORTED_APPS);
        if (supportedAppIds == null) {

            List<InstalledApp> installedApps = getInstalledTeamApps(sessionFactory, externalTeamId);

            supportedAppIds = installedApps.stream()
                    .filter(app -> {
                        for (Map.Entry<String, List<String>> entry : MAP_SUPPORTED_TEAM_APPS.entrySet()) {
                            for (String supportedAppName : entry.getValue()) {
                                // Each installed app's display name is tested against every
                                // supported prefix; the first match keeps the app.
                                if (app.getTeamsApp().getDisplayName().startsWith(supportedAppName)) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    })
                    .map(app -> app.getTeamsApp().getId())
                    .collect(Collectors.toList());

            sessionFactory.putCachedValue(CACHED_VALUE_KEY_SUPPORTED_APPS, supportedAppIds);
        }
        return supportedAppIds;
    }

    /**
     * True when the tab's app name starts with Word, Excel, PowerPoint or PDF, the apps whose tab
     * points at a file.
     */
    public static boolean isTabWithFileContent(Tab tab) {
        for (Map.Entry<String, List<String>> entry : MAP_FILE_CONTENT_TEAM_APPS.entrySet()) {
            for (String supportedAppName : entry.getValue()) {
                if (tab.getTeamsApp().getDisplayName().startsWith(supportedAppName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each of these three flags is read from the session's additional parameters under its own
     * name and is false unless set to true.
     */
    public static boolean isNeedRestoreTeamSettings(TeamsSessionFactory<?, ?> sessionFactory) {
        return getAdditionalParamValue(sessionFactory, "restoreTeamSettings");
    }

    public static boolean isNeedRestoreTeamMemberPermissions(TeamsSessionFactory<?, ?> sessionFactory) {
        return getAdditionalParamValue(sessionFactory, "restoreTeamMemberPermissions");
    }

    public static boolean isNeedRenameDeletedChannels(TeamsSessionFactory<?, ?> sessionFactory) {
        return getAdditionalParamValue(sessionFactory, "renameDeletedChannels");
    }

    /**
     * Parses additional parameters of the form "name=value;name=value". The name is compared
     * ignoring case and the value with Boolean.parseBoolean, so
     * "restoreTeamSettings=TRUE;renameDeletedChannels=false" enables only the first flag. Pairs
     * that do not split into exactly two parts, such as "a=b=c" or "flag", are skipped, and spaces
     * are not trimmed, so " restoreTeamSettings=true" does not match.
     */
    private static boolean getAdditionalParamValue(TeamsSessionFactory<?, ?> sessionFactory, String paramName) {
        boolean result = false;
        String additionalParams = ProtobufUtil.getAdditionalParams(sessionFactory);
        if (StringUtils.notEmpty(additionalParams)) {
            String[] params = additionalParams.split(";");
            for (String param : params) {
                String[] paramData = param.split("=");
                if (paramData.length == 2) {
                    if (paramName.equalsIgnoreCase(paramData[0])) {
                        // A repeated name is true as soon as any of its values parses as true;
                        // later false values do not clear it.
                        if (Boolean.parseBoolean(paramData[1])) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * The predicates below classify a gate error only by looking for a fixed fragment in its
     * message text.
     */
    public static boolean isDuplicateChannelNameException(CommonException exception) {
        return exception.getMessage().contains(ERROR_MESSAGE_CHANNEL_NAME_EXIST);
    }

    public static boolean isExceedAllowedCountChannels(CommonException exception) {
        return exception.getMessage().contains(ERROR_MESSAGE_EXCEED_CHANNEL_COUNT);
    }

    public static boolean isItemNotFoundException(CommonException exception) {
        return exception.getMessage().contains(ERROR_ITEM_NOT_FOUND_EXIST);
    }

    public static boolean isBadGatewayException(CommonException exception) {
        return exception.getMessage().contains(ERROR_BAD_GATEWAY);
    }

    public static boolean isBadRequestException(CommonException exception) {
        return exception.getMessage().contains(ERROR_BAD_REQUEST);
    }

    public static boolean isChannelAlreadyHas(CommonException exception) {
        return exception.getMessage().contains(ERROR_CHANNEL_ALREADY_HAS);
    }

    /**
     * The recovery target has the form "teamEid/channelEid"; the team id is the part before the
     * first slash, or the whole string when there is none.
     */
    public static String getTargetTeamEid(TeamsSessionFactory<?, ?> sessionFactory) {
        String targetPath = ProtobufUtil.getRecoveryTarget(sessionFactory);
        String[] targetPaths = targetPath.split("/");
        return targetPaths[0];
    }

    /**
     * Returns the second segment of the recovery target, or null when the target names only a
     * team.
     */
    public static String getTargetChannelEid(TeamsSessionFactory<?, ?> sessionFactory) {
        String targetPath = ProtobufUtil.getRecoveryTarget(sessionFactory);
        String[] targetPaths = targetPath.split("/");
        if (targetPaths.length > 1) {
            return targetPaths[1];
        }
        return null;
    }

    /**
     * Reads the team's primary channel through "teams/{id}/primaryChannel".
     */
    public static Channel getPrimaryChannel(TeamsSessionFactory<?, ?> sessionFactory, String externalTeamId) {
        return sessionFactory.getGateFactory().getChannelGate().get(
                Office365Util.createCriteriaV1(String.join("/", "teams", externalTeamId, "primaryChannel"))
        );
    }

    /**
     * Returns the active root items of the team drive minus the root folders that belong to other
     * channels, leaving what belongs to the primary channel. The filter compares internal row ids,
     * which is why getNotPrimaryChannelDriveItemIds resolves channel folders to rows first.
     */
    public static List<DriveItemRow> getPrimaryChannelDriveItems(TeamsSessionFactory<?, ?> sessionFactory, PointRow pointRow, String teamId, String teamDriveId) {
        List<String> skippedDriveItemIds = getNotPrimaryChannelDriveItemIds(sessionFactory, pointRow, teamId);
        List<DriveItemRow> rootDriveItems = sessionFactory.getDaoFactory().getDriveItemDao()
                .getActiveRootItemRows(pointRow, teamDriveId);
        if (skippedDriveItemIds.size() > 0) {
            rootDriveItems = rootDriveItems.stream()
                    .filter(driveItem -> !skippedDriveItemIds.contains(driveItem.getId()))
                    .collect(Collectors.toList());
        }
        return rootDriveItems;
    }

    /**
     * Takes the part of a decoded content URL after the "/Shared Documents/" segment, e.g.
     * ".../Shared Documents/General/report.docx" gives "General/report.docx". It returns null when
     * the URL is null or lacks that segment.
     */
    public static String getAttachmentPath(String contentUrl) {
        String decodedContentUrl = StringUtils.decode(contentUrl);
        String result = null;
        if (decodedContentUrl != null) {
            String[] urlParts = decodedContentUrl.split("/Shared Documents/");
            if (urlParts.length > 1) {
                result = urlParts[1];
            }
        }
        return result;
    }

    /**
     * True only for a root-level folder (a container with no parent id) whose external id is the
     * drive item id recorded for one of the team's channels; every other item gives false.
     */
    public static boolean checkIfDriveItemIsChannelFolder(TeamsSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                          String teamId, DriveItemRow driveItemRow){
        if (driveItemRow.isContainer()){
            if (driveItemRow.getParentId() == null){
                List<ChannelRow> channelRows = getTeamChannelRows(sessionFactory, pointRow, teamId);
                for (ChannelRow channelRow : channelRows) {
                    if (Objects.equals(channelRow.getExternalDriveItemId(), driveItemRow.getExternalId())) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Resolves the files folder of each non-primary channel to the internal id of its stored drive
     * item row. Channels without a recorded drive item id are skipped, and folders missing at this
     * point are logged at info level instead of failing.
     */
    public static List<String> getNotPrimaryChannelDriveItemIds(TeamsSessionFactory<?, ?> sessionFactory, PointRow pointRow, String teamId) {
        List<ChannelRow> channelRows = getTeamChannelRows(sessionFactory, pointRow, teamId);
        List<String> otherChannelDriveItemIds = new ArrayList<>();
        for (ChannelRow channelRow : channelRows) {
            if (!channelRow.getIsPrimaryChannel() && channelRow.getExternalDriveItemId() != null) {
                DriveItemRow driveItemRow = sessionFactory.getDaoFactory().getDriveItemDao()
                        .getByExternalDriveItemId(pointRow, channelRow.getExternalDriveItemId());
                if (driveItemRow != null) {
                    otherChannelDriveItemIds.add(driveItemRow.getId());
                } else {
                    sessionFactory.info("Can't find drive item for channel: {} eid: {} drive eid: {}",
                            channelRow.getDisplayName(), channelRow.getExternalId(), channelRow.getExternalDriveItemId());
                }
            }
        }

        return otherChannelDriveItemIds;
    }

    /**
     * Extracts the text between "message=" and "innerError=" in a Graph error string;
     * commons-lang3 returns null when either marker is absent or the input is null.
     */
    public static String getMsGraphErrorMessage(String message) {
        return org.apache.commons.lang3.StringUtils.substringBetween(message, "message=", "innerError=");
    }

    /**
     * Reads the team's channel rows across the given point and every parent point, recursively,
     * with a status condition built from Status.DELETE.
     */
    private static List<ChannelRow> getTeamChannelRows(TeamsSessionFactory<?, ?> sessionFactory, PointRow pointRow, String teamId) {
        ChannelRow channelFilter = new ChannelRow();
        // The point filter holds all ancestor point ids, so channels stored only by earlier points
        // of an incremental chain are found too.
        channelFilter.setColumnValue(
                ChannelRow.POINT_ID_INDEX,
                sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId())
        );
        channelFilter.setColumnValue(
                ChannelRow.STATUS_INDEX,
                Condition.create(Status.DELETE)
        );
        channelFilter.setTeamId(teamId);

        return sessionFactory.getDaoFactory().getChannelDao()
                .getRecursive(channelFilter, DaoCriteria.newBuilder());

    }

    /**
     * Returns the target channel's files folder, first through the channel's filesFolder endpoint,
     * then by a name search in the team drive, and creates a folder named after the channel in the
     * drive root when both find nothing.
     */
    public static DriveItem findOrCreateChannelFolder(TeamsSessionFactory<?, ?> sessionFactory, String targetTeamEid, String targetChannelId, String channelDisplayName) {
        DriveItem channelFolder = findChannelFolder(sessionFactory, targetTeamEid, targetChannelId, channelDisplayName);
        if (channelFolder == null) {
            channelFolder = createDriveItem(sessionFactory, targetTeamEid, channelDisplayName);
        }
        return channelFolder;
    }

    public static DriveItem findChannelFolder(TeamsSessionFactory<?, ?> sessionFactory, String targetTeamEid,
                                              String targetChannelId, String channelDisplayName) {
        // getChannelsFolder may spend about 3.5 minutes in retries before returning null and
        // letting the name search run.
        DriveItem channelFolder = getChannelsFolder(sessionFactory, targetTeamEid, targetChannelId);
        if (channelFolder == null) {
            channelFolder = getDriveItemByName(sessionFactory, targetTeamEid, channelDisplayName);
        }
        return channelFolder;
    }

    private static DriveItem getDriveItemByName(TeamsSessionFactory<?, ?> sessionFactory, String teamEid, String driveItemName) {
        // single quotes are doubled to keep the name inside the quoted search term
        String escapedName = String.valueOf(driveItemName).replace("'", "''");
        List<DriveItem> driveItems = sessionFactory.getGateFactory().getDriveItemGate().list(
                Office365Util.createCriteriaV1(String.join("/", "groups", teamEid, "drive", "root", "search(q='" + escapedName + "')"))
        );
        // The first search hit that is a folder named driveItemName is taken.
        return driveItems.stream()
                .filter(item -> item.isFolder() && Objects.equals(driveItemName, item.getName()))
                .findFirst().orElse(null);
    }

    /**
     * Creates a folder of the given name under the root of the team's group drive and returns it
     * as reported by the gate.
     */
    private static DriveItem createDriveItem(TeamsSessionFactory<?, ?> sessionFactory, String teamEid, String driveItemName) {
        final String path = String.join("/", "groups", teamEid, "drive", "items", "root", "children");
        UploadItemRequest folderRequest = new UploadItemRequest();
        folderRequest.setName(driveItemName);
        folderRequest.setFolder(new Folder());

        GateCriteria criteria = Office365Util.createCriteriaV1(path)
                .setBody(folderRequest, BodyFormat.OBJECT);

        return sessionFactory.getGateFactory().getDriveItemGate().createFolder(criteria);
    }

    /**
     * Replaces an author name that is missing or starts with "orgid:" with the display name of the
     * stored user whose external id is the sender's user id. Only one row is read, and the row
     * keeps its name when the message has no user sender or no stored user matches.
     */
    public static void correctAuthorName(TeamsSessionFactory<?, ?> sessionFactory, ChatMessage chatMessage, ChatMessageRow row) {
        if (row.getAuthorName() == null || row.getAuthorName().startsWith("orgid:")) {
            if (chatMessage.getFrom() != null && chatMessage.getFrom().getUser() != null) {

                DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(1);
                UserRow userFilter = new UserRow();
                userFilter.setColumnValue(UserRow.EXTERNAL_ID_INDEX, chatMessage.getFrom().getUser().getId());

                List<UserRow> userRows = sessionFactory.getDaoFactory().getUserDao().getRows(userFilter, daoCriteriaBuilder.build());
                if (userRows != null && !userRows.isEmpty()) {
                    row.setAuthorName(userRows.get(0).getDisplayName());
                }
            }
        }
    }

    /**
     * Reads a team-level object from a blob at a point. In SaaS repositories the blob keyed by the
     * point row is preferred, and the team row is used when that file does not exist; elsewhere
     * the team row is always used. The V3 flag of the point decides how the blob is read.
     */
    public static <T> T readTeamObjectFromBlob(TeamsSessionFactory<?, ?> sessionFactory, TeamRow teamRow,
                                            PointRow pointRow, Class<T> clazz, BlobPrefix blobPrefix) {
        Row row;
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(sessionFactory)) {
            File file = sessionFactory.getDaoFactory().getFileDao().getFile(pointRow, pointRow, blobPrefix);
            row = pointRow;
            if (!file.exists()) {
                sessionFactory.getDaoFactory().getFileDao().getFile(teamRow, pointRow, blobPrefix);
                row = teamRow;
            }
        } else {
            sessionFactory.getDaoFactory().getFileDao().getFile(teamRow, pointRow, blobPrefix);
            row = teamRow;
        }

        return sessionFactory.getDaoFactory().getFileDao().read(
                row,
                pointRow,
                clazz,
                SessionUtil.isV3(sessionFactory, pointRow),
                blobPrefix
        );
    }

    /**
     * Locates a team-level blob file. Stream repositories key it by the team row; all others try
     * the point row first and fall back to the team row when that file does not exist, mirroring
     * the choice made in readTeamObjectFromBlob.
     */
    public static File getTeamBlobFile(TeamsSessionFactory<?, ?> sessionFactory, TeamRow sourceTeamRow,
                                       PointRow pointRow, BlobPrefix blobPrefix) {
        final File file;
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            file = sessionFactory.getDaoFactory().getFileDao().getFile(sourceTeamRow, pointRow, blobPrefix);
        } else {
            file = sessionFactory.getDaoFactory().getFileDao().getFile(pointRow, pointRow, blobPrefix);
            if (!file.exists()) {
                return sessionFactory.getDaoFactory().getFileDao().getFile(sourceTeamRow, pointRow, blobPrefix);
            }
        }
        return file;
    }
}
