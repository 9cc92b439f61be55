/*
 * Runs the same pair of backups in three modes, plain, CBT and the Teams export API, and checks
 * that each mode gives the same browsing result. backUpTwice makes sp1, changes General, makes
 * sp2, and then checks both the root message rows of sp2 and the message pack of the General
 * channel. attributes reads the point attributes of one code that a mode stores between runs. The
 * stream test builds a new TeamsRuns for each mode with the repository kind set to STREAM before
 * any backup runs.
 */
package com.company.office365.teams.handler.backup;

import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.office365.teams.TeamsRuns;
import com.company.office365.teams.dao.TeamDao;
import com.company.office365.teams.dao.TeamsDaoFactory;
import com.company.office365.teams.dao.model.ChannelMetadataRow;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.gate.model.ChatMessageHolder;
import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A first and a second backup with CBT, with the Teams export API and into a stream repository;
 * between them a message of General was edited, one added and one deleted.
 */
class BackupModesTest {

    /**
     * Graph path of the General channel changed between the two backups.
     */
    private static final String GENERAL = "teams/team-sales/channels/19:general-sales@thread.tacv2";
    /**
     * Sorted subjects expected when listing General's posts at sp2.
     */
    private static final List<String> POSTS =
            List.of("New one", "This message has been deleted.", "This message has been deleted.", "Welcome");

    /**
     * Runs both backups with the fields and returns the status of the second; checks that the
     * second point holds only the changed messages and a full pack, and lists every message.
     */
    private static PrimaryProtocol.Status backUpTwice(TeamsRuns runs, String fields) throws Exception {
        PrimaryProtocol.Status first = runs.backup("sp1", "team-sales", fields);
        assertFalse(first.hasError(), first.getError().getMessage());
        // Changes made between sp1 and sp2: one edit, one new post and one soft delete.
        runs.call("PATCH", GENERAL + "/messages/msg-sales-1", "{\"body\":{\"content\":\"Edited\"}}");
        runs.call("POST", GENERAL + "/messages", "{\"body\":{\"content\":\"New one\"}}");
        runs.call("POST", GENERAL + "/messages/msg-sales-2/softDelete", null);
        PrimaryProtocol.Status second = runs.backup("sp2", "team-sales", fields);
        assertFalse(second.hasError(), second.getError().getMessage());

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.company")) {
            TeamsDaoFactory dao = runs.daos(context, runs.repository);
            PointRow sp2 = dao.getPointDao().get("sp2");
            ChatMessageRow changed = new ChatMessageRow();
            changed.setPointId("sp2");
            // Limits the check to root messages of sp2; unchanged roots are not stored there, so
            // exactly the three changed ones are expected.
            changed.setColumnValue(ChatMessageRow.REPLY_TO_EXTERNAL_ID_INDEX, Row.NULL_VALUE);
            assertEquals(List.of("Edited", "New one", "This message has been deleted."), dao.getChatMessageDao()
                    .getRows(changed, TeamDao.EMPTY_CRITERIA).stream().map(ChatMessageRow::getBodyText).sorted()
                    .collect(Collectors.toList()));

            // The General channel is found as the primary channel among sp2's full channel set.
            ChannelRow general = dao.getChannelDao().getRecursiveFull(sp2, TeamDao.EMPTY_CRITERIA).stream()
                    .filter(ChannelRow::getIsPrimaryChannel).findFirst().orElseThrow();
            ChannelMetadataRow metadata = dao.getChannelMetadataDao().get(sp2, general);
            // The channel's message pack is read through its metadata row and must hold the
            // current state of every message, changed or not.
            ChatMessageHolder pack = dao.getFileDao().read(metadata, sp2, ChatMessageHolder.class, true,
                    BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK);
            assertTrue(pack.getChatMessages().stream().anyMatch(m -> "New one".equals(m.getBody().getContent())));
            assertNotNull(pack.getRootMessageByEid("msg-sales-2").getDeletedDateTime());
            assertEquals("Edited", pack.getRootMessageByEid("msg-sales-1").getBody().getContent());
            // The edited root still carries both of its replies in the pack.
            assertEquals(2, pack.getRootMessageByEid("msg-sales-1").getReplies().size());
            dao.getSystemDao().close();
        }

        // The team id comes from OPEN at sp2, and channel 0 and folder 0 are then followed down to
        // the posts.
        String team = runs.run("OPEN", "\"sourceSavepoint\":{\"id\":\"sp2\"}").getJava().getOffice365().getTeamInfo()
                .getTeam(0).getId();
        JavaProtocol.Office365Info.TeamInfo channels = list(runs, team, "");
        String general = "/" + team + "/" + channels.getChannel(0).getId();
        String posts = general + "/" + list(runs, team, general).getChannelFolder(0).getId();
        assertEquals(POSTS, list(runs, team, posts).getMessageList().stream()
                .map(JavaProtocol.Office365Info.ChatMessageItem::getSubject).sorted().collect(Collectors.toList()));
        // Returned so callers can check the mode's own backup details.
        return second;
    }

    private static JavaProtocol.Office365Info.TeamInfo list(TeamsRuns runs, String team, String folder) {
        return runs.run("LIST", "\"sourceSavepoint\":{\"id\":\"sp2\"},\"list\":{\"mailbox\":\"" + team
                + "\",\"folder\":\"" + folder + "\",\"limit\":50}").getJava().getOffice365().getTeamInfo();
    }

    /**
     * Uses its own Spring context and closes the system DAO before returning the values.
     */
    private static List<String> attributes(TeamsRuns runs, String point, AttributeCode code) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.company")) {
            TeamsDaoFactory dao = runs.daos(context, runs.repository);
            PointAttributeRow filter = new PointAttributeRow();
            filter.setPointId(point);
            filter.setCode(code);
            List<String> values = dao.getPointAttributeDao().getRows(filter, TeamDao.EMPTY_CRITERIA).stream()
                    .map(PointAttributeRow::getStringValue).collect(Collectors.toList());
            dao.getSystemDao().close();
            return values;
        }
    }

    @Test
    void cbtStartsFromTheStoredDeltaLinks() throws Exception {
        try (TeamsRuns runs = new TeamsRuns()) {
            backUpTwice(runs, "\"cbt\":true");
            // The first CBT backup stores 2 delta links for sp1, and each link stored at sp2
            // contains "deltatoken".
            assertEquals(2, attributes(runs, "sp1", AttributeCode.DELTA_LINK).size());
            assertTrue(attributes(runs, "sp2", AttributeCode.DELTA_LINK).stream().allMatch(link -> link.contains("deltatoken")));

            // After the tokens expire, the next CBT backup still succeeds and reports "6".
            runs.graph.expireDeltaTokens();
            PrimaryProtocol.Status afterExpiry = runs.backup("sp3", "team-sales", "\"cbt\":true");
            assertFalse(afterExpiry.hasError(), afterExpiry.getError().getMessage());
            assertEquals("6", afterExpiry.getBackupDetailsMap().get("cnt_tm_ch_mes"));
        }
    }

    @Test
    void exportApiFiltersByTheStoredLastModifiedTime() throws Exception {
        try (TeamsRuns runs = new TeamsRuns()) {
            PrimaryProtocol.Status second = backUpTwice(runs, "\"teamsExportApi\":true");
            // The export API mode is reported in the details and stores one last-modified
            // attribute for sp1.
            assertEquals("true", second.getBackupDetailsMap().get("export_api"));
            assertEquals(1, attributes(runs, "sp1", AttributeCode.DELTA_BY_LAST_MODIFIED).size());
        }
    }

    @Test
    void streamRepositoryCarriesUnchangedBlobs() throws Exception {
        // Expected cnt_tm_ch_mes for each mode key; the modes share no state, so the iteration
        // order of Map.of does not matter.
        for (Map.Entry<String, String> mode : Map.of("", "6", "\"cbt\":true", "10", "\"teamsExportApi\":true", "10").entrySet()) {
            try (TeamsRuns runs = new TeamsRuns()) {
                // Set before backUpTwice, so both points go into a stream repository.
                runs.kind = PrimaryProtocol.Repository.Kind.STREAM;
                PrimaryProtocol.Status second = backUpTwice(runs, mode.getKey());
                assertEquals(mode.getValue(), second.getBackupDetailsMap().get("cnt_tm_ch_mes"), mode.getKey());
                // In every mode sp2's stream holds 10 chat message files and 2 tab files,
                // unchanged ones included; the mode key is used as the failure message.
                try (var files = Files.walk(runs.repository.resolve("stream/sp2/team_chat_message"))) {
                    assertEquals(10, files.filter(Files::isRegularFile).count(), mode.getKey());
                }
                try (var files = Files.walk(runs.repository.resolve("stream/sp2/team_channel_tab"))) {
                    assertEquals(2, files.filter(Files::isRegularFile).count(), mode.getKey());
                }
            }
        }
    }
}
