/*
 * Tests the Teams DAOs against a fresh repository database in a temporary folder for each test,
 * with one Spring context shared by the whole class. fillRepository saves the rows, each test asks
 * the DAOs what is visible from a point, and closeRepository closes that test's database
 * afterwards. Every query goes through the filter helper, so the point chain, the delete condition
 * and channel c1 are the same for every recursive query.
 */
package com.company.office365.teams.dao;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.gate.model.ChatMessageHolder;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;
import com.company.product.util.ByteUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The Teams DAOs on a repository database: a full point P1 and its incremental child P2, in which
 * m1 changed and m3 was deleted.
 */
class TeamsDaoTest {

    /**
     * Created once for all tests, because building it scans the whole com.company package tree;
     * each test still gets its own repository folder.
     */
    private static AnnotationConfigApplicationContext context;

    @TempDir
    Path repository;
    private TeamsDaoFactory dao;
    private PointRow p1;
    private PointRow p2;

    @BeforeAll
    static void startContext() {
        context = new AnnotationConfigApplicationContext("com.company");
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    @BeforeEach
    void fillRepository() {
        PrimaryProtocol.Request request = PrimaryProtocol.Request.newBuilder()
                .setRepository(PrimaryProtocol.Repository.newBuilder().setPath(repository.toString())).build();
        // The session ties the DAO factory to this test's repository path, and dao keeps that
        // factory for the helpers below.
        SessionFactory<TeamsDaoFactory, GateFactory> session = new SessionFactory<>(request, null);
        session.setDaoFactory(context.getBean(TeamsDaoFactory.class));
        dao = session.getDaoFactory();
        p1 = point("P1", null);
        p2 = point("P2", "P1");
        for (String ext : new String[]{"m1", "m2", "m3"}) {
            // Each modified time is 10 minus the character code of the digit: 10 - '1' = -39 for
            // m1, -40 for m2 and -41 for m3. This makes m3 the oldest of P1's originals, so
            // ordering by modified time gives m3, m2, m1.
            message(p1, ext, null, Status.ACTIVE, 10 - ext.charAt(1));
        }
        message(p1, "r1", "m1", Status.ACTIVE, 20);
        // In P2, m1 gets a newer MODIFY version at 30 and m3 a DELETE version at 40, both later
        // than every P1 row.
        message(p2, "m1", null, Status.MODIFY, 30);
        message(p2, "m3", null, Status.DELETE, 40);
        team(p1, "t1", "Sales", Status.ACTIVE);
        team(p2, "t1", "Sales", Status.DELETE);
    }

    @AfterEach
    void closeRepository() {
        // Each test opened its own database in fillRepository; it is closed here after every test.
        dao.getSystemDao().close();
    }

    private PointRow point(String id, String parentId) {
        PointRow point = new PointRow();
        point.setId(id);
        point.setParentId(parentId);
        point.setType(parentId == null ? BackupType.FULL : BackupType.INCREMENTAL);
        dao.getPointDao().save(point);
        return point;
    }

    private void message(PointRow point, String ext, String replyTo, Status status, long modified) {
        ChatMessageRow row = new ChatMessageRow();
        row.generateId(null);
        row.setExternalId(ext);
        row.setReplyToExternalId(replyTo);
        row.setBodyText("Body of " + ext + " in " + point.getId());
        row.setModified(new Timestamp(modified));
        row.setChannelId("c1");
        row.setPointId(point.getId());
        row.setStatus(status);
        dao.getChatMessageDao().save(row);
    }

    private void team(PointRow point, String ext, String name, Status status) {
        TeamRow row = new TeamRow();
        row.generateId(null);
        row.setExternalId(ext);
        row.setDisplayName(name);
        row.setPointId(point.getId());
        row.setStatus(status);
        dao.getTeamDao().save(row);
    }

    /**
     * Builds the filter the recursive queries take: the point's parent ids, a Condition on
     * Status.DELETE, channel c1 and replyTo in column 2. As the tests show, Row.NULL_VALUE matches
     * only top-level messages, while "m1" matches its reply r1.
     */
    private ChatMessageRow filter(PointRow point, Object replyTo) {
        ChatMessageRow filter = new ChatMessageRow();
        filter.setColumnValue(10, dao.getPointDao().getAllParentIds(point.getId()));
        filter.setColumnValue(12, Condition.create(Status.DELETE));
        filter.setChannelId("c1");
        filter.setColumnValue(2, replyTo);
        return filter;
    }

    private static List<String> texts(List<ChatMessageRow> rows) {
        return rows.stream().map(ChatMessageRow::getBodyText).collect(Collectors.toList());
    }

    @Test
    void recursiveGivesNewestLiveVersionsInOrderAndPages() {
        // Seen from P2, the newest version of each message wins and deleted ones drop out. P2's m1
        // replaces P1's, m3 is gone and r1 is left out by the null reply-to. Results come oldest
        // first, so m2 (-40) comes before m1 (30).
        assertEquals(List.of("Body of m2 in P1", "Body of m1 in P2"),
                texts(dao.getChatMessageDao().getRecursive(filter(p2, Row.NULL_VALUE), DaoCriteria.newBuilder())));
        // Limit 1 with offset 1 skips m2, which leaves only m1's P2 version.
        assertEquals(List.of("Body of m1 in P2"),
                texts(dao.getChatMessageDao().getRecursive(filter(p2, Row.NULL_VALUE), DaoCriteria.newBuilder()
                        .setLimit(1).setOffset(1))));
        // From P1 alone, all three originals appear in order of modified time, starting with m3
        // (-41).
        assertEquals(List.of("Body of m3 in P1", "Body of m2 in P1", "Body of m1 in P1"),
                texts(dao.getChatMessageDao().getRecursive(filter(p1, Row.NULL_VALUE), DaoCriteria.newBuilder())));
        // The count uses the same filter without paging, so it counts m2 and m1.
        assertEquals(2, dao.getChatMessageDao().getRecursiveCount(filter(p2, Row.NULL_VALUE)));
    }

    @Test
    void recursiveFullKeepsTheDeleteVersion() {
        // Unlike getRecursive, getRecursiveFull keeps t1's DELETE version from P2 instead of
        // dropping the team.
        assertEquals(List.of(Status.DELETE), dao.getTeamDao().getRecursiveFull(p2, TeamDao.EMPTY_CRITERIA).stream()
                .map(TeamRow::getStatus).collect(Collectors.toList()));
        // The newest rows of m1, m2, m3 and r1 make four, kept even when deleted as for t1, and
        // the offset of 1 leaves 3.
        assertEquals(3, dao.getChatMessageDao().getRecursiveFull(p2, DaoCriteria.newBuilder().setOffset(1)).size());
    }

    @Test
    void repliesAreFoundByTheirParentsExternalId() {
        // r1 is found through its reply-to external id m1, even though the m1 it answers has a
        // later version in P2.
        assertEquals(List.of("Body of r1 in P1"),
                texts(dao.getChatMessageDao().getRecursiveByCreated(filter(p2, "m1"), DaoCriteria.newBuilder())));
    }

    @Test
    void scriptFindsTheNewestVersionByExternalId() {
        // Gives the P2 version of m1, not P1's; an unknown external id gives null rather than an
        // exception.
        assertEquals("Body of m1 in P2", dao.getChatMessageDao().getByExternalChatMessageId(p2, "m1").getBodyText());
        assertNull(dao.getChatMessageDao().getByExternalChatMessageId(p2, "none"));
    }

    @Test
    void searchMatchesLiveRowsIgnoringCase() {
        ChannelRow channel = new ChannelRow();
        channel.generateId(null);
        channel.setExternalId("c1");
        channel.setDisplayName("General Talk");
        channel.setTeamId("T");
        channel.setPointId("P1");
        channel.setStatus(Status.ACTIVE);
        dao.getChannelDao().save(channel);
        // The channel exists only in P1, yet a search from P2 finds it through the parent chain.
        // Matching ignores case, so TALK finds General Talk, and % in the search text is not a
        // wildcard, so t%k finds nothing.
        assertEquals(1, dao.getChannelDao().search(p2, "TeamId", "T", "DisplayName", "TALK").size());
        assertEquals(0, dao.getChannelDao().search(p2, "TeamId", "T", "DisplayName", "t%k").size());
        // "M1 IN" matches m1's body text without regard to case, and only P2's current version of
        // m1 comes back.
        assertEquals(List.of("Body of m1 in P2"),
                texts(dao.getChatMessageDao().searchBySearchText(p2, "ChannelId", "c1", "M1 IN")));
    }

    @Test
    void blobReadsBack() {
        ChatMessageRow row = dao.getChatMessageDao().getByExternalChatMessageId(p2, "m1");
        ChatMessage message = new ChatMessage();
        message.setId("m1");
        // Saves the serialized pack as a blob tied to P2 and m1's row under the chat message pack
        // prefix, then reads it back with the same row, point and prefix.
        dao.getFileDao().save(ByteUtils.bytes(new ChatMessageHolder(new ArrayList<>(List.of(message)))), p2, row,
                BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK);
        assertEquals("m1", dao.getFileDao().read(row, p2, ChatMessageHolder.class, true,
                BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK).getChatMessages().get(0).getId());
    }
}
