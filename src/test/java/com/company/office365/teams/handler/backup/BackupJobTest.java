/*
 * Runs backups through TeamsRuns against the test service and then reads the repository tables and
 * blobs through the DAOs to check what each point stored. The main test makes a full point,
 * changes messages, a channel and a file, makes an incremental point, and asks for a missing team.
 * The full point holds every row as ACTIVE, while the incremental point holds only changed rows
 * with MODIFY, ACTIVE or DELETE. The other tests call TeamsUtil, ChatMessageHolder and RowUtils
 * directly: channel and tab filters, replies kept under a root message, event detection and which
 * columns feed the change checksums.
 */
package com.company.office365.teams.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.teams.TeamsRuns;
import com.company.office365.teams.dao.TeamDao;
import com.company.office365.teams.dao.TeamsDaoFactory;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.gate.model.Channel;
import com.company.office365.teams.gate.model.ChannelMembershipType;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.gate.model.ChatMessageAttachment;
import com.company.office365.teams.gate.model.ChatMessageHolder;
import com.company.office365.teams.gate.model.ChatMessageType;
import com.company.office365.teams.gate.model.Tab;
import com.company.office365.teams.gate.model.TeamTagHolder;
import com.company.office365.teams.gate.model.TeamsApp;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests that need a service create their own TeamsRuns in try-with-resources, so each one starts
 * from the same data.
 */
class BackupJobTest {

    private static final String GENERAL = "teams/team-sales/channels/19:general-sales@thread.tacv2";

    @Test
    void backsUpATeamInFullThenIncrementally() throws Exception {
        try (TeamsRuns runs = new TeamsRuns()) {
            // Bob's role is set to guest before the first backup; the member check below still
            // expects user-bob as MEMBER.
            runs.call("PATCH", "teams/team-sales/members/mbr-team-sales-user-bob", "{\"roles\":[\"guest\"]}");
            PrimaryProtocol.Status full = runs.backup("sp1", "team-sales", "");
            assertFalse(full.hasError(), full.getError().getMessage());
            // The full point reports exactly these eight entries, and export_api is "false" when
            // no mode fields are passed.
            assertEquals(Map.of("cnt_tm", "1", "cnt_tm_ch", "2", "cnt_tm_ch_tb", "2", "cnt_tm_ch_mes", "5",
                    "cnt_tm_memb", "2", "cnt_od_fld", "4", "cnt_od_fl", "6", "export_api", "false"),
                    full.getBackupDetailsMap());

            // Five changes are made between the points: an edit, a new post, a soft delete, a
            // channel rename and a file deletion.
            runs.call("PATCH", GENERAL + "/messages/msg-sales-1", "{\"body\":{\"contentType\":\"html\",\"content\":\"Edited\"}}");
            runs.call("POST", GENERAL + "/messages", "{\"body\":{\"contentType\":\"html\",\"content\":\"New one\"}}");
            runs.call("POST", GENERAL + "/messages/msg-sales-2/softDelete", null);
            runs.call("PATCH", "teams/team-sales/channels/19:deals-sales@thread.tacv2", "{\"displayName\":\"Deals 2024\"}");
            runs.call("DELETE", "drives/drive-sales/items/item-sales-notes", null);
            PrimaryProtocol.Status incremental = runs.backup("sp2", "team-sales", "");
            assertFalse(incremental.hasError(), incremental.getError().getMessage());
            // The incremental point reports "6" for cnt_tm_ch_mes after the changes.
            assertEquals("6", incremental.getBackupDetailsMap().get("cnt_tm_ch_mes"));

            // A team id the service does not know fails with this exact message and the
            // external-object-not-found code.
            PrimaryProtocol.Status missing = runs.backup("sp3", "team-nope", "");
            assertEquals("Team by GUID \"team-nope\" not found.", missing.getError().getMessage());
            assertEquals(PrimaryProtocolExtender.ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode(), missing.getError().getId());

            try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.company")) {
                TeamsDaoFactory dao = runs.daos(context, runs.repository);
                PointRow sp1 = dao.getPointDao().get("sp1");
                PointRow sp2 = dao.getPointDao().get("sp2");
                assertEquals(BackupType.INCREMENTAL, sp2.getType());
                assertEquals("sp1", sp2.getParentId());

                // sp1 stores both channels as ACTIVE, while sp2 stores only the renamed one, as
                // MODIFY.
                assertEquals(List.of("Deals:ACTIVE", "General:ACTIVE"), rows(dao.getChannelDao().getRows(channelAt(sp1),
                        TeamDao.EMPTY_CRITERIA), ChannelRow::getDisplayName, ChannelRow::getStatus));
                assertEquals(List.of("Deals 2024:MODIFY"), rows(dao.getChannelDao().getRows(channelAt(sp2),
                        TeamDao.EMPTY_CRITERIA), ChannelRow::getDisplayName, ChannelRow::getStatus));
                UserRow members = new UserRow();
                members.setPointId("sp1");
                // The rows helper sorts these pairs, so the order the DAO returns does not matter.
                assertEquals(List.of("user-alice:OWNER", "user-bob:MEMBER"), rows(dao.getUserDao().getRows(members,
                        TeamDao.EMPTY_CRITERIA), UserRow::getExternalId, UserRow::getType));
                TabRow tabs = new TabRow();
                tabs.setPointId("sp1");
                assertEquals(List.of("Company site:Website", "Sales Plan:Word"), rows(dao.getTabDao().getRows(tabs,
                        TeamDao.EMPTY_CRITERIA), TabRow::getDisplayName, TabRow::getType));

                // This filter has no reply-to criterion, so it matches every message row of sp1: 9
                // rows in all.
                ChatMessageRow sp1Filter = new ChatMessageRow();
                sp1Filter.setPointId("sp1");
                List<ChatMessageRow> sp1Messages = dao.getChatMessageDao().getRows(sp1Filter, TeamDao.EMPTY_CRITERIA);
                assertEquals(9, sp1Messages.size());
                // Each message row of sp1 must have its blob file under the chat message prefix.
                assertTrue(sp1Messages.stream().allMatch(row -> dao.getFileDao()
                        .getFile(row, sp1, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE).exists()));
                // A message that was already deleted in the source is stored with the deleted text
                // and a non-null deleted time.
                assertEquals(List.of("This message has been deleted.:" + true), sp1Messages.stream()
                        .filter(row -> row.getExternalId().equals("msg-sales-deleted"))
                        .map(row -> row.getBodyText() + ":" + (row.getDeleted() != null)).collect(Collectors.toList()));
                // Among sp2's root messages, the edit and the soft delete come as MODIFY and the
                // new post as ACTIVE.
                assertEquals(List.of("Edited:MODIFY", "New one:ACTIVE", "This message has been deleted.:MODIFY"),
                        rows(dao.getChatMessageDao().getRows(rootMessagesAt(sp2), TeamDao.EMPTY_CRITERIA),
                                ChatMessageRow::getBodyText, ChatMessageRow::getStatus));

                DriveItemRow items = new DriveItemRow();
                items.setPointId("sp2");
                // The file removed before sp2 is recorded at sp2 as a DELETE row.
                assertTrue(rows(dao.getDriveItemDao().getRows(items, TeamDao.EMPTY_CRITERIA), DriveItemRow::getName,
                        DriveItemRow::getStatus).contains("notes.txt:DELETE"));
                // Team tags are stored as a blob of sp2, read back as a TeamTagHolder, and hold 2
                // tags.
                assertEquals(2, dao.getFileDao().read(sp2, sp2, TeamTagHolder.class, true, BlobPrefix.OFFICE365_TEAM_TAG)
                        .getTeamTags().size());
                dao.getSystemDao().close();
            }
        }
    }

    private static ChannelRow channelAt(PointRow point) {
        ChannelRow filter = new ChannelRow();
        filter.setPointId(point.getId());
        return filter;
    }

    /**
     * Row.NULL_VALUE in the reply-to column matches only messages with no reply-to id, that is
     * root messages.
     */
    private static ChatMessageRow rootMessagesAt(PointRow point) {
        ChatMessageRow filter = new ChatMessageRow();
        filter.setPointId(point.getId());
        filter.setColumnValue(ChatMessageRow.REPLY_TO_EXTERNAL_ID_INDEX, Row.NULL_VALUE);
        return filter;
    }

    /**
     * Joins each row into "name:status" and sorts, so two sets of rows compare equal whatever
     * their order.
     */
    private static <R> List<String> rows(List<R> rows, java.util.function.Function<R, ?> name,
                                         java.util.function.Function<R, ?> status) {
        return rows.stream().map(row -> name.apply(row) + ":" + status.apply(row)).sorted().collect(Collectors.toList());
    }

    @Test
    void backsUpStandardChannelsAndSupportedTabsOnly() {
        Channel standard = new Channel().setMembershipType(ChannelMembershipType.STANDARD);
        Channel shared = new Channel().setMembershipType(ChannelMembershipType.SHARED);
        // Only the STANDARD channel passes; shared and private channels are dropped.
        assertEquals(List.of(standard), TeamsUtil.filterAllowedForBackupChannels(List.of(standard, shared,
                new Channel().setMembershipType(ChannelMembershipType.PRIVATE))));

        Tab word = new Tab().setTeamsApp(new TeamsApp().setId("word"));
        Tab polls = new Tab().setTeamsApp(new TeamsApp().setId("polls"));
        // A tab passes only when its app id is in the allowed list; a tab with no app and the
        // polls tab are dropped, and an empty list drops all tabs.
        assertEquals(List.of(word), TeamsUtil.filterAllowedForBackupTabs(List.of(word, polls, new Tab()), List.of("word")));
        assertEquals(List.of(), TeamsUtil.filterAllowedForBackupTabs(List.of(word), List.of()));
    }

    @Test
    void keepsTheRepliesOfARootMessageAddedAgain() {
        ChatMessageHolder holder = new ChatMessageHolder();
        // Adding root m1 again after its reply r1 must not drop r1 from it.
        holder.addChatMessage((ChatMessage) new ChatMessage().setReplies(null).setId("m1"));
        holder.addChatMessage((ChatMessage) new ChatMessage().setReplyToId("m1").setId("r1"));
        holder.addChatMessage((ChatMessage) new ChatMessage().setReplies(null).setId("m1"));
        assertEquals(List.of("r1"), holder.getRootMessageByEid("m1").getReplies().stream().map(ChatMessage::getId)
                .collect(Collectors.toList()));
    }

    @Test
    void leavesOutSystemAndMeetingEvents() {
        ChatMessage event = new ChatMessage().setMessageType(ChatMessageType.UNKNOWN_FUTURE_VALUE);
        // A message of an unknown type counts as a system event, and a plain MESSAGE does not.
        assertTrue(TeamsUtil.isSystemEvent(event));
        assertFalse(TeamsUtil.isSystemEvent(new ChatMessage().setMessageType(ChatMessageType.MESSAGE)));
        // One attachment with the meeting reference type makes a message a meeting event.
        assertTrue(TeamsUtil.isMeetingEvent(new ChatMessage().setAttachments(
                List.of(new ChatMessageAttachment().setContentType(TeamsUtil.MEETING_REFERENCE_TYPE)))));
        assertFalse(TeamsUtil.isMeetingEvent(new ChatMessage()));
    }

    @Test
    void checksumsChangeWithTheColumnsThatMakeARowModified() {
        ChatMessageRow message = new ChatMessageRow();
        message.setExternalId("m1");
        message.setBodyText("text");
        message.setModified(new Timestamp(1000));
        String before = RowUtils.checksum(message, BackupChatMessageHandler.CHAT_MESSAGE_CHECKSUM_INDEXES);
        // The author name is not among the checksum columns, so changing it leaves the checksum as
        // it was.
        message.setAuthorName("Someone else");
        assertEquals(before, RowUtils.checksum(message, BackupChatMessageHandler.CHAT_MESSAGE_CHECKSUM_INDEXES));
        // A deleted time enters the checksum, so a soft delete alone marks the row changed.
        message.setDeleted(new Timestamp(2000));
        assertNotEquals(before, RowUtils.checksum(message, BackupChatMessageHandler.CHAT_MESSAGE_CHECKSUM_INDEXES));

        ChannelRow channel = new ChannelRow();
        channel.setDisplayName("Deals");
        String channelBefore = RowUtils.checksum(channel, BackupChannelHandler.CHANNEL_CHECKSUM_INDEXES);
        // For channels a new description does not change the checksum but a new display name does.
        channel.setDescription("changed");
        assertEquals(channelBefore, RowUtils.checksum(channel, BackupChannelHandler.CHANNEL_CHECKSUM_INDEXES));
        channel.setDisplayName("Deals 2024");
        assertNotEquals(channelBefore, RowUtils.checksum(channel, BackupChannelHandler.CHANNEL_CHECKSUM_INDEXES));
    }
}
