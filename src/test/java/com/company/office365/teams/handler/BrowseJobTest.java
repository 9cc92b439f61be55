/*
 * Builds one repository with a full point sp1 and an incremental point sp2 of the sales team, with
 * the listed changes made between them, and checks what OPEN, LIST and SEARCH return for each
 * point. backUp runs once and fills the static runs and team fields that every test shares. Paths
 * are built as "/team/channel/folder" by joining ids returned from earlier listings, so each step
 * depends on the ids the step before it returned. The helpers wrap runs.run with hand-built JSON
 * and unwrap the Office 365 part of the status.
 */
package com.company.office365.teams.handler;

import com.company.office365.teams.TeamsRuns;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Open, list and search on a full point sp1 and its incremental child sp2, after which a message
 * was edited, one added and one deleted, the Deals channel renamed and a file removed.
 */
class BrowseJobTest {

    /**
     * Graph path of the General channel; the setup edits, posts and soft-deletes messages under
     * it.
     */
    private static final String GENERAL = "teams/team-sales/channels/19:general-sales@thread.tacv2";

    /**
     * Set once in backUp and shared by all tests, since the repository is built only once per
     * class.
     */
    private static TeamsRuns runs;
    /**
     * Id of the first team at sp1; it serves as the mailbox in every LIST and SEARCH request.
     */
    private static String team;

    /**
     * The order matters: sp1 is taken first, then the changes go to the service, then sp2 is
     * taken, so sp2 is the only point that shows them.
     */
    @BeforeAll
    static void backUp() throws Exception {
        runs = new TeamsRuns();
        runs.backup("sp1", "team-sales", "");
        runs.call("PATCH", GENERAL + "/messages/msg-sales-1", "{\"body\":{\"content\":\"Edited\"}}");
        runs.call("POST", GENERAL + "/messages", "{\"body\":{\"content\":\"New one\"}}");
        runs.call("POST", GENERAL + "/messages/msg-sales-2/softDelete", null);
        runs.call("PATCH", "teams/team-sales/channels/19:deals-sales@thread.tacv2", "{\"displayName\":\"Deals 2024\"}");
        runs.call("DELETE", "drives/drive-sales/items/item-sales-notes", null);
        runs.backup("sp2", "team-sales", "");
        // Read after both backups, so it comes from the finished repository; tests then expect sp2
        // to report the same id.
        team = open("sp1").getTeam(0).getId();
    }

    @AfterAll
    static void stop() {
        runs.close();
    }

    /**
     * Sends OPEN for the point and returns its team info, which holds the list of backed-up teams.
     */
    private static JavaProtocol.Office365Info.TeamInfo open(String savepoint) {
        return runs.run("OPEN", "\"sourceSavepoint\":{\"id\":\"" + savepoint + "\"}").getJava().getOffice365().getTeamInfo();
    }

    /**
     * start and limit are sent as plain JSON numbers; the other values go in as quoted strings
     * without escaping, so ids must contain no quotes.
     */
    private static PrimaryProtocol.Status list(String savepoint, String mailbox, String folder, int start, int limit) {
        return runs.run("LIST", "\"sourceSavepoint\":{\"id\":\"" + savepoint + "\"},\"list\":{\"mailbox\":\"" + mailbox
                + "\",\"folder\":\"" + folder + "\",\"start\":" + start + ",\"limit\":" + limit + "}");
    }

    /**
     * Fixed page of 0 to 50, which is enough for every listing in this small data set.
     */
    private static JavaProtocol.Office365Info.TeamInfo listTeam(String savepoint, String folder) {
        return list(savepoint, team, folder, 0, 50).getJava().getOffice365().getTeamInfo();
    }

    private static List<String> names(List<JavaProtocol.BaseItem> items) {
        return items.stream().map(JavaProtocol.BaseItem::getName).collect(Collectors.toList());
    }

    /**
     * The drive item names are sorted so the assertions do not depend on the order the server
     * returns.
     */
    private static List<String> files(String savepoint, String folder) {
        return list(savepoint, team, folder, 0, 50).getJava().getOffice365().getOnedriveInfo().getDriveList().stream()
                .map(JavaProtocol.Office365Info.DriveItem::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void openShowsTheTeamsOfAPoint() {
        assertEquals(List.of("Sales"), names(open("sp1").getTeamList()));
        // Only the ids of sp2 are compared, which shows that the incremental point reports the
        // same team as sp1.
        assertEquals(List.of(team), open("sp2").getTeamList().stream().map(JavaProtocol.BaseItem::getId)
                .collect(Collectors.toList()));
    }

    @Test
    void listShowsEachPointsState() {
        // An empty folder and "/" + team both list the team's channels; sp2 shows the rename made
        // before it.
        assertEquals(List.of("General", "Deals"), names(listTeam("sp1", "").getChannelList()));
        assertEquals(List.of("General", "Deals 2024"), names(listTeam("sp2", "/" + team).getChannelList()));
        // Index 0 and 1 match General and Deals, in the order asserted just above.
        String general = "/" + team + "/" + listTeam("sp1", "").getChannel(0).getId();
        String deals = "/" + team + "/" + listTeam("sp1", "").getChannel(1).getId();

        List<JavaProtocol.BaseItem> folders = listTeam("sp1", general).getChannelFolderList();
        assertEquals(List.of("Posts", "Files", "Other"), names(folders));
        // The test pins the flags of the Files folder, the second entry, to 1.
        assertEquals(1, folders.get(1).getFlags());
        String posts = general + "/" + folders.get(0).getId();

        // start 1 and limit 1 return only the second root post, while getTotal still counts all 3
        // posts of the folder.
        PrimaryProtocol.Status page = list("sp1", team, posts, 1, 1);
        assertEquals(3, page.getOlr().getTotal());
        assertEquals(List.of("Q1 targets are in the Sales Plan tab."), page.getJava().getOffice365().getTeamInfo()
                .getMessageList().stream().map(JavaProtocol.Office365Info.ChatMessageItem::getSubject)
                .collect(Collectors.toList()));
        List<JavaProtocol.Office365Info.ChatMessageItem> sp2Posts = listTeam("sp2", posts).getMessageList();
        // The first listed post is dropped and the other three are sorted, so the check does not
        // depend on where the edited post sorts.
        assertEquals(List.of("New one", "This message has been deleted.", "Welcome"), sp2Posts.stream()
                .map(JavaProtocol.Office365Info.ChatMessageItem::getSubject).skip(1).sorted().collect(Collectors.toList()));
        // A message id added as one more path segment lists that message's replies; the first post
        // at sp1 has 2.
        assertEquals(2, listTeam("sp1", posts + "/" + listTeam("sp1", posts).getMessage(0).getId()).getMessageCount());

        // The third folder, Other, holds the tabs; each is turned into "name:type" and sorted.
        assertEquals(List.of("Company site:Website", "Sales Plan:Word"), listTeam("sp1", general + "/"
                + folders.get(2).getId()).getTabList().stream().map(tab -> tab.getName() + ":" + tab.getType())
                .sorted().collect(Collectors.toList()));

        assertEquals(List.of("General", "Leadership", "Welcome.txt"), files("sp1", general + "/" + folders.get(1).getId()));
        // Deals has its own Files folder at index 1, which lists its own items apart from General.
        String dealsFiles = deals + "/" + listTeam("sp1", deals).getChannelFolder(1).getId();
        assertEquals(List.of("Contracts", "Pipeline.xlsx"), files("sp1", dealsFiles));
        // The id of the General drive folder is taken from sp2 and then used alone as the folder
        // value, with no team or channel prefix.
        String generalFolder = list("sp2", team, general + "/" + folders.get(1).getId(), 0, 50).getJava().getOffice365()
                .getOnedriveInfo().getDriveList().stream().filter(item -> item.getName().equals("General")).findFirst()
                .orElseThrow().getId();
        assertEquals(List.of("Sales Plan.docx"), files("sp2", generalFolder));
        // notes.txt was deleted before sp2, so it appears only when the same folder is listed at
        // sp1.
        assertEquals(List.of("Sales Plan.docx", "notes.txt"), files("sp1", generalFolder));

        // A mailbox with this prefix is rejected, and the error text starts with "Invalid vid".
        PrimaryProtocol.Status malformed = list("sp1", "Office365TeamChannels:" + team, "", 0, 50);
        assertTrue(malformed.getError().getMessage().startsWith("Invalid vid"));
    }

    @Test
    void searchFindsChannelsMessagesTabsAndFiles() {
        // An empty folder searches the whole team at sp1, and only the Deals channel matches
        // "deal".
        JavaProtocol.Office365Info.TeamInfo channels = search("", "deal").getTeamInfo();
        String deals = listTeam("sp1", "").getChannel(1).getId();
        assertEquals(List.of("/" + team + "/" + deals), channels.getChannelList().stream()
                .map(JavaProtocol.BaseItem::getId).collect(Collectors.toList()));

        String general = "/" + team + "/" + listTeam("sp1", "").getChannel(0).getId();
        // Searching inside General for "plan" returns one message, one tab and one file.
        JavaProtocol.Office365Info found = search(general, "plan");
        assertEquals(List.of("Q1 targets are in the Sales Plan tab."), found.getTeamInfo().getMessageList().stream()
                .map(JavaProtocol.Office365Info.ChatMessageItem::getSubject).collect(Collectors.toList()));
        // Message ids in results start with the channel path plus this folder prefix, so they can
        // be used as LIST paths.
        assertTrue(found.getTeamInfo().getMessage(0).getId().startsWith(general + "/OutlookFolders:fake_team_messages"));
        assertEquals(List.of("Sales Plan"), found.getTeamInfo().getTabList().stream()
                .map(JavaProtocol.Office365Info.ChannelTabItem::getName).collect(Collectors.toList()));
        // Drive results report the path relative to the drive root.
        assertEquals(List.of("/General/Sales Plan.docx"), found.getOnedriveInfo().getDriveList().stream()
                .map(JavaProtocol.Office365Info.DriveItem::getPath).collect(Collectors.toList()));
        assertFalse(found.getOnedriveInfo().getDrive(0).getId().isEmpty());
    }

    /**
     * Searches only sp1, with a single pattern and up to 50 results, and returns the whole Office
     * 365 part, so callers can read both team and drive results.
     */
    private static JavaProtocol.Office365Info search(String folder, String pattern) {
        return runs.run("SEARCH", "\"sourceSavepoint\":{\"id\":\"sp1\"},\"search\":{\"mailbox\":\"" + team
                + "\",\"folder\":\"" + folder + "\",\"messages\":[{\"pattern\":\"" + pattern + "\"}],\"limit\":50}")
                .getJava().getOffice365();
    }
}
