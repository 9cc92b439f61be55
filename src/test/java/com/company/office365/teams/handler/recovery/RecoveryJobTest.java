/*
 * Exercises Teams recovery end to end through TeamsRuns. Each test backs up team-sales into
 * savepoint sp1 and then changes or deletes parts of the live team with runs.call. It then sends a
 * RECOVERY request built from JSON fragments and reads the tenant back through runs.graph to check
 * what returned. Listings of the savepoint (OPEN first, then LIST by path) supply the object ids
 * that recovery requests name. A recovery can therefore only be built after backUp has stored the
 * team id.
 */
package com.company.office365.teams.handler.recovery;

import com.company.office365.teams.TeamsRuns;
import com.fasterxml.jackson.databind.JsonNode;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecoveryJobTest {

    /**
     * Graph path of the live sales team. GENERAL extends it to the General channel, whose tabs the
     * tests delete and read.
     */
    private static final String SALES = "teams/team-sales";
    private static final String GENERAL = SALES + "/channels/19:general-sales@thread.tacv2";

    private TeamsRuns runs;
    private String team;

    /**
     * Makes a fresh TeamsRuns for each test and backs up team-sales as savepoint sp1. It keeps the
     * id the OPEN listing gives for the team, which list() and the recovery helpers put into every
     * later request.
     */
    @BeforeEach
    void backUp() throws Exception {
        runs = new TeamsRuns();
        assertFalse(runs.backup("sp1", "team-sales", "").hasError());
        team = list("", "").getTeamInfo().getTeam(0).getId();
    }

    @AfterEach
    void stop() {
        runs.close();
    }

    /**
     * An empty folder and an empty action send OPEN; anything else sends LIST of folder. The
     * action text is only tested for emptiness and is never sent. Example: list("/" + team,
     * "list") lists the team's channels, at most 50 entries.
     */
    private JavaProtocol.Office365Info list(String folder, String action) {
        return runs.run(folder.isEmpty() && action.isEmpty() ? "OPEN" : "LIST", "\"sourceSavepoint\":{\"id\":\"sp1\"}"
                + ",\"list\":{\"mailbox\":\"" + team + "\",\"folder\":\"" + folder + "\",\"limit\":50}")
                .getJava().getOffice365();
    }

    /**
     * Builds a RECOVERY request with overwriteBehavior fixed to RENAME. Each path becomes its own
     * export holding one object, so recover(t, p, x, a, b) sends two exports. params, target and
     * paths go into the JSON text unescaped, so none of them may hold a quote or backslash.
     */
    private PrimaryProtocol.Status recover(String type, String params, String target, String... paths) {
        List<String> exports = new ArrayList<>();
        for (String path : paths) {
            exports.add("{\"objects\":[\"" + path + "\"]}");
        }
        return runs.run("RECOVERY", "\"sourceSavepoint\":{\"id\":\"sp1\"},\"recoveryType\":\"" + type
                + "\",\"overwriteBehavior\":\"RENAME\",\"additionalParams\":\"" + params + "\",\"recoveryTarget\":\""
                + target + "\",\"exports\":[" + String.join(",", exports) + "]");
    }

    /**
     * Collects each element's displayName in order. An element without one adds an empty string.
     */
    private static List<String> names(JsonNode items) {
        List<String> names = new ArrayList<>();
        items.forEach(item -> names.add(item.path("displayName").asText()));
        return names;
    }

    @Test
    void recoversAWholeTeamToItsOrigin() throws Exception {
        // Keeps the file's bytes before it is deleted, so the recovered copy can be compared byte
        // for byte.
        byte[] plan = runs.graph.readBytes("drives/drive-sales/items/item-sales-plan/content");
        runs.call("DELETE", GENERAL + "/tabs/tab-sales-plan", null);
        runs.call("DELETE", GENERAL + "/tabs/tab-sales-site", null);
        runs.call("DELETE", "drives/drive-sales/items/item-sales-plan", null);
        runs.call("DELETE", SALES + "/channels/19:deals-sales@thread.tacv2", null);
        // Changes the description and demotes alice to no roles. The assertions below expect
        // restoreTeamSettings and restoreTeamMemberPermissions to undo both.
        runs.call("PATCH", SALES, "{\"description\":\"Changed\"}");
        runs.call("PATCH", SALES + "/members/mbr-team-sales-user-alice", "{\"roles\":[]}");
        runs.call("DELETE", SALES + "/tags/tag-sales-leads", null);

        PrimaryProtocol.Status status = recover("ORIGINAL", "restoreTeamSettings=true;restoreTeamMemberPermissions=true;"
                + "renameDeletedChannels=true", "", team);
        assertFalse(status.hasError(), status.getError().getMessage());

        // The deleted Deals channel is expected back under a new name starting "Deals (R ", with
        // renameDeletedChannels=true set.
        assertTrue(names(runs.graph.read(SALES + "/channels")).stream().anyMatch(name -> name.startsWith("Deals (R ")));
        // Looked up by path rather than by the old id, since the deleted file comes back as a new
        // item.
        JsonNode file = runs.graph.read("drives/drive-sales/root:/General/Sales Plan.docx:");
        assertArrayEquals(plan, runs.graph.readBytes("drives/drive-sales/items/" + file.path("id").asText() + "/content"));
        JsonNode tabs = runs.graph.read(GENERAL + "/tabs?$expand=teamsApp");
        List<String> tabNames = names(tabs);
        assertTrue(tabNames.containsAll(List.of("Sales Plan", "Company site")), tabNames.toString());
        assertTrue(tabNames.stream().anyMatch(name -> name.startsWith("Posts ")), tabNames.toString());
        // The recovered Sales Plan tab must point at the recovered file's webUrl, not at the
        // deleted item.
        tabs.forEach(tab -> {
            if (tab.path("displayName").asText().equals("Sales Plan")) {
                assertEquals(file.path("webUrl").asText(), tab.path("configuration").path("contentUrl").asText());
            }
        });

        assertEquals("Sales team: deals, targets and the pipeline.", runs.graph.read(SALES).path("description").asText());
        List<String> owners = new ArrayList<>();
        runs.graph.read(SALES + "/members").forEach(member -> {
            // Roles are matched as JSON text, so any role string containing "owner" counts.
            if (member.path("roles").toString().contains("owner")) {
                owners.add(member.path("userId").asText());
            }
        });
        assertEquals(List.of("user-alice"), owners);
        // The deleted Leads tag returns under its own name. The On call tag, never deleted, is
        // added again as "On call (recovered)" under RENAME. The expected list follows the order
        // the tags are read back.
        assertEquals(List.of("On call", "Leads", "On call (recovered)"), names(runs.graph.read(SALES + "/tags")));
    }

    @Test
    void recoversItemsIntoAnotherTeamAndChannel() {
        // The target joins team and channel with "/", the form RecoveryRulesTest checks TeamsUtil
        // splits.
        String target = "team-support/19:general-support@thread.tacv2";
        String support = "teams/team-support/channels/19:general-support@thread.tacv2";
        // Walks the savepoint listing by position: channel 0 is taken as General and 1 as Deals.
        // General's folders are taken as 0 posts, 1 files, 2 tabs, so the test depends on that
        // listing order.
        JavaProtocol.Office365Info.TeamInfo channels = list("/" + team, "list").getTeamInfo();
        String general = "/" + team + "/" + channels.getChannel(0).getId();
        String deals = "/" + team + "/" + channels.getChannel(1).getId();
        List<JavaProtocol.BaseItem> folders = list(general, "list").getTeamInfo().getChannelFolderList();
        String posts = general + "/" + folders.get(0).getId();
        String thread = posts + "/" + list(posts, "list").getTeamInfo().getMessage(0).getId();
        String tabs = general + "/" + folders.get(2).getId();
        String tab = tabs + "/" + list(tabs, "list").getTeamInfo().getTabList().stream()
                .filter(item -> item.getName().equals("Sales Plan")).findFirst().orElseThrow().getId();
        String drive = general + "/" + folders.get(1).getId();
        String folder = drive + "/" + list(drive, "list").getOnedriveInfo().getDriveList().stream()
                .filter(item -> item.getName().equals("General")).findFirst().orElseThrow().getId();
        String file = folder + "/" + list(folder, "list").getOnedriveInfo().getDriveList().stream()
                .filter(item -> item.getName().equals("notes.txt")).findFirst().orElseThrow().getId();

        // One request recovers a channel, a thread and a file together; the tab is recovered in a
        // second request.
        PrimaryProtocol.Status items = recover("CUSTOM", "", target, deals, thread, file);
        assertFalse(items.hasError(), items.getError().getMessage());
        PrimaryProtocol.Status single = recover("CUSTOM", "", target, tab);
        assertFalse(single.hasError(), single.getError().getMessage());

        // Each path must exist in the support drive under its own file name. Nested paths such as
        // Contracts/acme.txt keep their folders.
        for (String path : List.of("General/notes.txt", "General/Pipeline.xlsx", "General/Contracts/acme.txt")) {
            assertEquals(path.substring(path.lastIndexOf('/') + 1),
                    runs.graph.read("drives/drive-support/root:/" + path + ":").path("name").asText());
        }
        JsonNode plan = runs.graph.read("drives/drive-support/root:/General/Sales Plan.docx:");
        List<String> tabNames = new ArrayList<>();
        runs.graph.read(support + "/tabs?$expand=teamsApp").forEach(item -> {
            // Names starting "Posts " are cut to "Posts" so generated suffixes compare equal. Two
            // such tabs and the Sales Plan tab are expected, compared sorted.
            tabNames.add(item.path("displayName").asText().replaceAll("Posts .*", "Posts"));
            if (item.path("displayName").asText().equals("Sales Plan")) {
                assertEquals(plan.path("webUrl").asText(), item.path("configuration").path("contentUrl").asText());
            }
        });
        assertEquals(List.of("Posts", "Posts", "Sales Plan"), tabNames.stream().sorted().collect(
                java.util.stream.Collectors.toList()));
    }

    /**
     * Recovers the whole team to its origin with the given overwriteBehavior and only
     * restoreTeamMemberPermissions set.
     */
    private PrimaryProtocol.Status recoverTeam(String overwrite) {
        return runs.run("RECOVERY", "\"sourceSavepoint\":{\"id\":\"sp1\"},\"recoveryType\":\"ORIGINAL\","
                + "\"overwriteBehavior\":\"" + overwrite + "\",\"additionalParams\":\"restoreTeamMemberPermissions=true\","
                + "\"exports\":[{\"objects\":[\"" + team + "\"]}]");
    }

    @Test
    void tagsThatExistAreSkippedOrOverwritten() throws Exception {
        // With Leads deleted, SKIP brings it back and leaves On call as it is, so no renamed copy
        // appears. OVERWRITE then replaces both tags, so neither keeps a seeded tag-sales- id, and
        // the order is compared sorted.
        runs.call("DELETE", SALES + "/tags/tag-sales-leads", null);
        assertFalse(recoverTeam("SKIP").hasError());
        assertEquals(List.of("On call", "Leads"), names(runs.graph.read(SALES + "/tags")));
        assertFalse(recoverTeam("OVERWRITE").hasError());
        JsonNode tags = runs.graph.read(SALES + "/tags");
        assertEquals(List.of("Leads", "On call"), names(tags).stream().sorted().collect(java.util.stream.Collectors.toList()));
        tags.forEach(tag -> assertFalse(tag.path("id").asText().startsWith("tag-sales-")));
    }

    @Test
    void refusesExportAndMissingPermissions() throws Exception {
        // The channel is deleted live but still listed from the savepoint. Recovering it alone to
        // its origin is expected to fail with NOT_ALLOWED.
        runs.call("DELETE", SALES + "/channels/19:deals-sales@thread.tacv2", null);
        String deals = "/" + team + "/" + list("/" + team, "list").getTeamInfo().getChannel(1).getId();
        PrimaryProtocol.Status taken = recover("ORIGINAL", "", "", deals);
        assertEquals("NOT_ALLOWED", taken.getError().getCode());

        // EXPORT is refused, checked by its message text.
        assertEquals("Unsupported recovery type!", recover("EXPORT", "", "", team).getError().getMessage());
        // Sends the app-limited credentials instead of the default ones. The error id must equal
        // NOT_ENOUGH_PERMISSION's code.
        PrimaryProtocol.Status limited = runs.run("RECOVERY", "\"sourceSavepoint\":{\"id\":\"sp1\"},\"recoveryType\":"
                + "\"ORIGINAL\",\"credentials\":{\"tenant\":\"tenant-contoso\",\"clientId\":\"app-limited\","
                + "\"clientSecret\":\"secret-limited\"},\"exports\":[{\"objects\":[\"" + team + "\"]}]");
        assertEquals(PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode(), limited.getError().getId());
    }
}
