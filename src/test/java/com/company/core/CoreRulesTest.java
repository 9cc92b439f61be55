/*
 * Checks three core rules. First, which backup points may hold chat message packs, judged by point
 * type and build version. Second, how SessionUtil.mergeInfos adds up per-step counters. Third,
 * that TransactionalProvider.wrap rolls back nested work when the outer unit fails. The last test
 * builds a Spring context and a TeamsSessionFactory over a temporary repository folder, and closes
 * the system DAO before the context closes.
 */
package com.company.core;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.DetailedInfo;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.SessionUtil;
import com.company.office365.teams.dao.TeamsDaoFactory;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.util.TeamsUtil;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.company.product.api.plugin.features.job.JobConstants.EXECUTION_LOGICAL_STEP.TEAM_BACKUP_ITEM_METADATA_AND_CONTENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreRulesTest {

    private static PointRow point(BackupType type, String version) {
        PointRow point = new PointRow();
        point.setType(type);
        point.setVersion(version);
        return point;
    }

    @Test
    void packsExistFromTheirBuildVersions() {
        // For full points the line falls between builds 83905 and 83906 of 11.0.0, and a later
        // patch such as 11.0.1 passes. An incremental point of 11.0.1 is still refused while
        // 11.0.10 passes, so incremental points need a later version. A point with no version is
        // refused.
        assertFalse(TeamsUtil.canExistChatMessagePack(point(BackupType.FULL, "11.0.0.83905")));
        assertTrue(TeamsUtil.canExistChatMessagePack(point(BackupType.FULL, "11.0.0.83906")));
        assertTrue(TeamsUtil.canExistChatMessagePack(point(BackupType.FULL, "11.0.1")));
        assertFalse(TeamsUtil.canExistChatMessagePack(point(BackupType.INCREMENTAL, "11.0.1.895557")));
        assertTrue(TeamsUtil.canExistChatMessagePack(point(BackupType.INCREMENTAL, "11.0.10.1")));
        assertFalse(TeamsUtil.canExistChatMessagePack(point(BackupType.FULL, null)));
    }

    @Test
    void mergedInfoSumsTheCounters() {
        DetailedInfo tabs = new DetailedInfo(TEAM_BACKUP_ITEM_METADATA_AND_CONTENT);
        tabs.getDiscoveredCount().set(3);
        tabs.getSavedCount().set(2);
        DetailedInfo files = new DetailedInfo(TEAM_BACKUP_ITEM_METADATA_AND_CONTENT);
        files.getDiscoveredCount().set(4);
        files.getProcessedCount().set(4);
        // Each counter is the sum over the inputs: discovered 3 + 4 = 7, processed 0 + 4 = 4,
        // saved 2 + 0 = 2.
        DetailedInfo merged = SessionUtil.mergeInfos(TEAM_BACKUP_ITEM_METADATA_AND_CONTENT, tabs, files);
        assertEquals(7, merged.getDiscoveredCount().get());
        assertEquals(4, merged.getProcessedCount().get());
        assertEquals(2, merged.getSavedCount().get());
    }

    @Test
    void failedUnitOfWorkLeavesNothing(@TempDir Path repository) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.company")) {
            TeamsSessionFactory<TeamsDaoFactory, ?> session = new TeamsSessionFactory<>(PrimaryProtocol.Request.newBuilder()
                    .setRepository(PrimaryProtocol.Repository.newBuilder().setPath(repository.toString())).build(), null);
            session.setDaoFactory(context.getBean(TeamsDaoFactory.class));
            // The inner wrap does not commit on its own but joins the outer unit of work, so its
            // save of p1 is undone along with p2 when the outer lambda throws. The null lookup of
            // p1 proves this.
            assertThrows(IllegalStateException.class, () -> TransactionalProvider.wrap(() -> {
                TransactionalProvider.wrap(() -> session.getDaoFactory().getPointDao().save(point("p1")), session);
                session.getDaoFactory().getPointDao().save(point("p2"));
                throw new IllegalStateException("failed");
            }, session));
            assertNull(session.getDaoFactory().getPointDao().get("p1"));
            // A later unit that ends normally is committed, which shows the session still works
            // after the rollback.
            TransactionalProvider.wrap(() -> session.getDaoFactory().getPointDao().save(point("p3")), session);
            assertNotNull(session.getDaoFactory().getPointDao().get("p3"));
            session.getDaoFactory().getSystemDao().close();
        }
    }

    private static PointRow point(String id) {
        PointRow point = point(BackupType.FULL, "1");
        point.setId(id);
        return point;
    }
}
