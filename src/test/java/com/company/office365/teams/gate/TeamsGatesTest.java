/*
 * Runs the Teams gates of a session built by the EntryTeams bean against the GraphStandIn server,
 * whose URL goes into the Graph and login system properties before the Spring context starts.
 * gates builds a request holding only credentials for one client id, so a test can act as the full
 * app or as one with fewer rights. The tests cover reads, paging, creation, delta links, filtered
 * message lists, permission checks and how a not-found answer becomes a CommonException.
 */
package com.company.office365.teams.gate;

import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.office365.teams.TeamsRuns;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.entry.EntryTeams;
import com.company.office365.teams.gate.model.Channel;
import com.company.office365.teams.gate.model.ChannelMembershipType;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Teams gates, made by TeamsGateFactory as the entry makes them, against the stand-in.
 */
class TeamsGatesTest {

    private static TeamsRuns runs;
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        runs = new TeamsRuns();
        // Set before the context starts, so anything that reads these properties while the context
        // is starting already sees the server's URL.
        System.setProperty("office365.graph.url", runs.graph.getUrl());
        System.setProperty("office365.login.url", runs.graph.getUrl());
        context = new AnnotationConfigApplicationContext("com.company");
    }

    @AfterAll
    static void stop() {
        context.close();
        runs.close();
    }

    private static TeamsGateFactory gates(String client) {
        PrimaryProtocol.Request request = PrimaryProtocol.Request.newBuilder().setCredentials(PrimaryProtocol.Credentials
                .newBuilder().setTenant("tenant-contoso").setClientId(client).setClientSecret(client.replace("app", "secret")))
                .build();
        // The session comes from the entry's own createSessionFactory, so these are the gates a
        // real run would use.
        TeamsSessionFactory<?, ?> session = context.getBean(EntryTeams.class).createSessionFactory(request, null);
        return session.getGateFactory();
    }

    @Test
    void readsListsAndCreates() {
        TeamGate teams = gates("app-backup").getTeamGate();
        assertEquals("Sales", teams.get(Office365Util.createCriteriaBeta("teams/team-sales")).getDisplayName());

        ChannelGate channels = gates("app-backup").getChannelGate();
        IteratorGate<Channel> pages = channels.bind(Office365Util.createCriteriaBeta("teams/team-sales/channels"));
        // The channels of team-sales come in two pages of two and one, and hasNext turns false
        // after the last page.
        assertEquals(2, pages.next().size());
        assertTrue(pages.hasNext());
        assertEquals(1, pages.next().size());
        assertFalse(pages.hasNext());

        // The server gives the created channel an id, and reading the channel back by that id
        // returns the same name.
        Channel created = channels.create(Office365Util.createCriteriaBeta("teams/team-sales/channels").setBody(
                new Channel().setDisplayName("Launch plans").setMembershipType(ChannelMembershipType.STANDARD),
                BodyFormat.OBJECT));
        assertEquals("Launch plans", channels.get(Office365Util.createCriteriaBeta(
                "teams/team-sales/channels/" + created.getId())).getDisplayName());
    }

    @Test
    void deltaLinkReturnsOnlyWhatChanged() throws Exception {
        ChatMessageGate messages = gates("app-backup").getChatMessageGate();
        String channel = "teams/team-support/channels/19:tickets-support@thread.tacv2";
        // The whole first delta round, with replies expanded, is read page by page until hasNext
        // is false; getDeltaLink is read only after the last page.
        IteratorGate<ChatMessage> delta = messages.bind(Office365Util.createCriteriaV1(channel + "/messages/delta")
                .setParam("$expand", "replies"));
        List<ChatMessage> all = new ArrayList<>();
        while (delta.hasNext()) {
            all.addAll(delta.next());
        }
        assertEquals(2, all.size());
        // Changes one message through the app's own Graph call, so the next delta round holds
        // exactly that change.
        runs.call("PATCH", channel + "/messages/msg-tickets-2", "{\"body\":{\"content\":\"Solved\"}}");

        // The saved delta link is bound as the whole criteria, and the second round returns only
        // msg-tickets-2.
        IteratorGate<ChatMessage> changes = messages.bind(GateCriteria.create(delta.getDeltaLink()));
        assertEquals(List.of("msg-tickets-2"), changes.next().stream().map(ChatMessage::getId).collect(Collectors.toList()));
    }

    @Test
    void getAllMessagesKeepsTheFilteredTimes() {
        ChatMessageGate messages = gates("app-backup").getChatMessageGate();
        String path = "teams/team-sales/channels/getAllMessages";
        // The unfiltered count is the baseline for checking that the filter removes some messages.
        int all = messages.list(Office365Util.createCriteriaV1(path).setParam("model", "B")).size();
        List<ChatMessage> filtered = messages.list(Office365Util.createCriteriaV1(path).setParam("model", "B")
                .setParam("$filter", "lastModifiedDateTime gt 2024-02-03T00:00:00Z and lastModifiedDateTime lt 2030-01-01T00:00:00Z"));
        // The filter must narrow the list without emptying it, and every message kept must be
        // modified after the lower bound, so the gate must pass lastModifiedDateTime through
        // unchanged.
        assertTrue(filtered.size() > 0 && filtered.size() < all);
        Timestamp from = Timestamp.from(Instant.parse("2024-02-03T00:00:00Z"));
        assertTrue(filtered.stream().allMatch(m -> m.getLastModifiedDateTime().after(from)));
    }

    @Test
    void permissionsAndErrors() {
        // app-backup holds both permissions named here, while app-limited is refused
        // Group.ReadWrite.All.
        assertTrue(gates("app-backup").getOAuth2Gate().hasPermission("Group.ReadWrite.All", "Files.ReadWrite.All"));
        assertFalse(gates("app-limited").getOAuth2Gate().hasPermission("Group.ReadWrite.All"));

        // A missing team surfaces as a CommonException whose message contains NotFound and whose
        // code is RESOURCE_NOT_FOUND, so callers can branch on the code instead of the text.
        CommonException missing = assertThrows(CommonException.class, () -> gates("app-backup").getTeamGate()
                .get(Office365Util.createCriteriaBeta("teams/team-nope")));
        assertTrue(missing.getMessage().contains("NotFound"));
        assertEquals(ExceptionCode.RESOURCE_NOT_FOUND, missing.getCode());
    }
}
