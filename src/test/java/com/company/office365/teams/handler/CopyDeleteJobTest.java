/*
 * Takes a full point sp1 and an incremental point sp2 into a fresh repository for each test, then
 * checks that COPY and DELETE_BACKUP keep what users can see. browse gathers the text of every
 * OPEN, LIST and SEARCH reply at sp2. rows counts the rows of each table found through the DAO
 * beans. blobFiles lists the blob files on disk. Comparing these three before and after, or
 * between two repositories, shows whether data was kept, moved or removed.
 */
package com.company.office365.teams.handler;

import com.company.core.dao.AbstractDao;
import com.company.office365.teams.TeamsRuns;
import com.company.office365.teams.dao.TeamsDaoFactory;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Copy and delete of a full point sp1 and its incremental child sp2.
 */
class CopyDeleteJobTest {

    /**
     * Graph path of the General channel whose first message is edited between the two backups.
     */
    private static final String GENERAL = "teams/team-sales/channels/19:general-sales@thread.tacv2";

    /**
     * A new instance per test, because the delete test changes the repository the copy test reads.
     */
    private TeamsRuns runs;

    /**
     * Both backups must succeed; between them one message is edited and one drive file is deleted,
     * so sp2 holds changes of both kinds.
     */
    @BeforeEach
    void backUp() throws Exception {
        runs = new TeamsRuns();
        assertFalse(runs.backup("sp1", "team-sales", "").hasError());
        runs.call("PATCH", GENERAL + "/messages/msg-sales-1", "{\"body\":{\"content\":\"Edited\"}}");
        runs.call("DELETE", "drives/drive-sales/items/item-sales-notes", null);
        assertFalse(runs.backup("sp2", "team-sales", "").hasError());
    }

    @AfterEach
    void stop() {
        runs.close();
    }

    /**
     * What open, list (channels, each channel's folders, posts and files) and search show at sp2.
     */
    private List<String> browse(Path repository) {
        List<String> shown = new ArrayList<>();
        JavaProtocol.Office365Info open = runs.runOn(repository, "OPEN", "\"sourceSavepoint\":{\"id\":\"sp2\"}")
                .getJava().getOffice365();
        // The whole reply is kept as text, so a difference in any field makes the lists unequal.
        shown.add(open.toString());
        String team = open.getTeamInfo().getTeam(0).getId();
        // Walks every channel and every folder of each channel, so all posts, files and tabs are
        // listed.
        for (JavaProtocol.BaseItem channel : list(repository, team, "").getTeamInfo().getChannelList()) {
            String path = "/" + team + "/" + channel.getId();
            for (JavaProtocol.BaseItem folder : list(repository, team, path).getTeamInfo().getChannelFolderList()) {
                shown.add(list(repository, team, path + "/" + folder.getId()).toString());
            }
        }
        // Pattern "a" is used to match broadly across the team's items.
        shown.add(runs.runOn(repository, "SEARCH", "\"sourceSavepoint\":{\"id\":\"sp2\"},\"search\":{\"mailbox\":\""
                + team + "\",\"messages\":[{\"pattern\":\"a\"}],\"limit\":50}").toString());
        return shown;
    }

    /**
     * Reads sp2 on the given repository and does not pass start, so the server's default start
     * applies.
     */
    private JavaProtocol.Office365Info list(Path repository, String team, String folder) {
        return runs.runOn(repository, "LIST", "\"sourceSavepoint\":{\"id\":\"sp2\"},\"list\":{\"mailbox\":\"" + team
                + "\",\"folder\":\"" + folder + "\",\"limit\":50}").getJava().getOffice365();
    }

    /**
     * The number of rows of each table.
     */
    private Map<String, Integer> rows(Path repository) {
        // A TreeMap keeps table names in sorted order, which makes the failure text on the
        // empty-tables check readable.
        Map<String, Integer> rows = new TreeMap<>();
        // Each AbstractDao bean found by scanning com.company gives one table through its empty
        // row; two beans with the same table name would write the same key.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.company")) {
            TeamsDaoFactory dao = runs.daos(context, repository);
            for (AbstractDao<?> bean : context.getBeansOfType(AbstractDao.class).values()) {
                rows.put(bean.getEmptyRow().getTableName(), dao.getSystemDao().singleQuery("SELECT COUNT(*) FROM "
                        + bean.getEmptyRow().getTableName(), new org.springframework.jdbc.core.namedparam
                        .MapSqlParameterSource(), Long.class).intValue());
            }
            // Closed inside the try, while the context is still open.
            dao.getSystemDao().close();
        }
        return rows;
    }

    /**
     * Paths are made relative to the repository so that blob sets of two different repositories
     * can be compared.
     */
    private static List<Path> blobFiles(Path repository) throws IOException {
        try (Stream<Path> files = Files.walk(repository)) {
            return files.filter(file -> file.toString().endsWith(".blob")).map(repository::relativize)
                    .collect(Collectors.toList());
        }
    }

    private PrimaryProtocol.Status copy(String savepoint, Path target) {
        return runs.run("COPY", "\"sourceSavepoint\":{\"id\":\"" + savepoint + "\"},\"targetRepository\":{\"path\":\""
                + target + "\"}");
    }

    private PrimaryProtocol.Status delete(String savepoint) {
        return runs.run("DELETE_BACKUP", "\"sourceSavepoint\":{\"id\":\"" + savepoint + "\"}");
    }

    @Test
    void copiesAPointAndThenItsChild() throws Exception {
        Path target = Files.createTempDirectory("copy");
        // sp2 cannot be copied before its parent, and the error names sp1.
        assertTrue(copy("sp2", target).getError().getMessage().contains("sp1"));
        assertFalse(copy("sp1", target).hasError());
        assertFalse(copy("sp2", target).hasError());
        // sp3 was never taken, so copying it fails.
        assertTrue(copy("sp3", target).hasError());

        assertEquals(browse(runs.repository), browse(target));
        assertEquals(rows(runs.repository), rows(target));
        // Uses containsAll, so the target may hold more blob files than the source but none fewer.
        assertTrue(blobFiles(target).containsAll(blobFiles(runs.repository)));
    }

    @Test
    void deletesAPointIntoItsChildAndThenTheLast() throws Exception {
        // Taken before the delete, so the later browse must match it exactly.
        List<String> before = browse(runs.repository);
        int blobs = blobFiles(runs.repository).size();
        // Deleting the parent keeps sp2 whole: sp1 can no longer be opened, sp2 shows the same
        // data and some blobs are freed.
        assertFalse(delete("sp1").hasError());
        assertTrue(runs.run("OPEN", "\"sourceSavepoint\":{\"id\":\"sp1\"}").hasError());
        assertEquals(before, browse(runs.repository));
        assertTrue(blobFiles(runs.repository).size() < blobs);
        // A second delete of the same point reports an error.
        assertTrue(delete("sp1").hasError());

        // Once the last point is gone, every table counted by rows must be empty and no blob file
        // may remain.
        assertFalse(delete("sp2").hasError());
        assertTrue(rows(runs.repository).values().stream().allMatch(count -> count == 0), rows(runs.repository).toString());
        assertEquals(List.of(), blobFiles(runs.repository));
    }
}
