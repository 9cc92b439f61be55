/*
 * Copies one savepoint between two sessions: the request's own as source and one from
 * createTargetSessionFactory over the target repository. voidHandle first saves the object and
 * point rows in the target. It then runs a writer thread that takes CopyHolder entries from the
 * bounded holders queue while prepareCopyData and the point attributes fill it on this thread. The
 * finished flag tells the writer when production has ended. Only after the writer is done are the
 * point's own blobs copied and incremental work run. The target's system DAO is closed on every
 * exit path.
 */
package com.company.core.handler;

import com.company.core.dao.Dao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.SessionFactory;
import com.company.core.util.CopyHolder;
import com.company.core.util.ProcessUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.ThreadUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Copies the request's source savepoint into the request's target repository: its object and
 * point, every row of the point with its blob files, its point attributes and the blobs kept under
 * the point itself. An incremental
 * point needs its parent in the target already. A copy that fails is removed from the target
 * through the backup handler's delete handler.
 */
public abstract class AbstractCopyHandler<S extends SessionFactory<?, ?>> extends AbstractVoidHandler<S> {

    /**
     * Stands for a blob file that the source lacks; nothing is copied for it.
     */
    protected static final File EMPTY_FILE = new File("");

    /**
     * The rows waiting to be written to the target.
     */
    protected final BlockingQueue<CopyHolder> holders = new LinkedBlockingQueue<>(1000);

    /**
     * Supplies the delete handler that removes a failed copy from the target.
     */
    private final AbstractBackupHandler<?, S, ?> backupHandler;

    protected AbstractCopyHandler(AbstractBackupHandler<?, S, ?> backupHandler) {
        this.backupHandler = backupHandler;
    }

    protected abstract S createTargetSessionFactory(PrimaryProtocol.Request request);

    protected abstract void prepareCopyData(S sessionFactory, PointRow pointRow);

    protected abstract void processRow(S sessionFactory, Row row);

    protected abstract void processIncremental(S sessionFactory, PointRow pointRow);

    /**
     * Queues every row of the class at the point, without blobs, page by page.
     */
    @SuppressWarnings("unchecked")
    protected <R extends Row> void processRowForBackCopyDiscrete(Dao<R> dao, PointRow pointRow, Class<R> rowClass,
                                                                 S sessionFactory) {
        // The point-id column is found by where POINT_ID stands in the row class's common indexes,
        // so the filter works whatever position that column has.
        R filter = (R) RowUtils.newRow(rowClass);
        filter.setColumnValue(Arrays.asList(filter.getCommonIndexes()).indexOf(IndexDefinition.POINT_ID), pointRow.getId());
        DaoCriteria.Builder criteria = DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        List<R> rows;
        do {
            rows = dao.getRows(filter, criteria);
            // The offset moves by the page size on each query: with 1,200 rows the queries start
            // at 0, 500, 1,000 and 1,500, and the empty fourth page ends the loop.
            criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());
            for (R row : rows) {
                sessionFactory.isAborted();
                // These holders carry an empty blob list, so the writer only hands their rows to
                // processRow.
                QueueUtils.offer(new CopyHolder(row, Collections.emptyList()), holders);
            }
        } while (!rows.isEmpty());
    }

    @Override
    protected void voidHandle() {
        S source = getSessionFactory();
        PrimaryProtocol.Request request = source.getRequest();
        // Checked before anything is read, so a request without a target fails with nothing done.
        if (!request.hasTargetRepository()) {
            throw CommonException.build("No target repository to copy to");
        }
        PointRow pointRow = RepositoryUtil.getExistingSourceSavepoint(source);
        // The target session gets a rebuilt request whose repository is replaced by the target
        // repository; every other field is kept.
        S target = createTargetSessionFactory(request.toBuilder().setRepository(request.getTargetRepository()).build());
        try {
            copyPoint(source, target, pointRow);
        } catch (RuntimeException ex) {
            // The writer has not started yet, so only the target's system DAO is closed; the
            // delete handler is not run for these pre-checks.
            target.getDaoFactory().getSystemDao().close();
            throw ex;
        }
        try {
            AtomicBoolean finished = new AtomicBoolean(false);
            // The writer consumes holders on its own thread while this thread produces them.
            Future<?> writer = SessionUtil.async(() -> write(target, pointRow, finished), "CopyWriter");
            try {
                prepareCopyData(source, pointRow);
                PointAttributeRow attributeFilter = new PointAttributeRow();
                attributeFilter.setPointId(pointRow.getId());
                for (PointAttributeRow attribute : source.getDaoFactory().getPointAttributeDao()
                        .getRows(attributeFilter, DaoCriteria.newBuilder())) {
                    QueueUtils.offer(new CopyHolder(attribute, Collections.emptyList()), holders);
                }
            } finally {
                // Setting the flag in finally lets the writer stop even when preparation throws;
                // waiting on the future keeps the blob copy and incremental step from starting
                // while rows are still being written.
                finished.set(true);
                ThreadUtils.waitCompleteFuture(writer);
            }
            // Blobs kept under the point itself are located with the point as both row and point;
            // a prefix whose file the source lacks is skipped.
            for (BlobPrefix prefix : BlobPrefix.values()) {
                File blob = source.getDaoFactory().getFileDao().getFile(pointRow, pointRow, prefix);
                if (blob.exists()) {
                    copy(blob, target.getDaoFactory().getFileDao().getFile(pointRow, pointRow, prefix));
                }
            }
            if (pointRow.getType() == BackupType.INCREMENTAL) {
                // Runs in the target session, once every row of the point is there.
                processIncremental(target, pointRow);
            }
        } catch (RuntimeException ex) {
            // Drops rows that were not yet written before the partial copy is deleted from the
            // target.
            holders.clear();
            source.error("Copy failed, removing point " + pointRow.getId() + " from the target", ex);
            Handler.handle(backupHandler.getDeleteBackupHandler(), target);
            throw ex;
        } finally {
            // Closed on success and failure alike, after any delete handler run.
            target.getDaoFactory().getSystemDao().close();
        }
    }

    private void copyPoint(S source, S target, PointRow pointRow) {
        // A point already in the target is refused, so an existing copy is never overwritten.
        if (target.getDaoFactory().getPointDao().get(pointRow.getId()) != null) {
            throw CommonException.build("Savepoint \"%s\" is in the target repository already", pointRow.getId());
        }
        // An incremental point needs its parent in the target; with parent "p1" missing the
        // message reads Copy savepoint "p1" first.
        if (pointRow.getParentId() != null && target.getDaoFactory().getPointDao().get(pointRow.getParentId()) == null) {
            throw CommonException.build("Copy savepoint \"%s\" first", pointRow.getParentId());
        }
        ObjectRow objectRow = source.getDaoFactory().getObjectDao().get(pointRow.getObjectId());
        // The object row is saved only when the target lacks it, since earlier copied points of
        // the same object share it; it goes in before the point that refers to it.
        if (objectRow != null && target.getDaoFactory().getObjectDao().get(objectRow.getId()) == null) {
            target.getDaoFactory().getObjectDao().save(objectRow);
        }
        target.getDaoFactory().getPointDao().save(pointRow);
    }

    /**
     * Writes the queued rows and blobs to the target until the producer has finished. After a
     * failure it drains the queue, so that the producer is not left waiting, and then throws.
     */
    private void write(S target, PointRow pointRow, AtomicBoolean finished) {
        RuntimeException failure = null;
        CopyHolder holder;
        // Only the first failure is kept; later holders are still taken but not written.
        while ((holder = ProcessUtil.next(holders, finished)) != null) {
            try {
                if (failure == null) {
                    write(target, pointRow, holder);
                }
            } catch (RuntimeException ex) {
                failure = ex;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private void write(S target, PointRow pointRow, CopyHolder holder) {
        // The row goes through processRow first, then each blob is copied to the path that the
        // target's file DAO gives for that row, point and prefix.
        processRow(target, holder.getRow());
        for (Pair<File, BlobPrefix> blob : holder.getBlobFiles()) {
            // The comparison is by identity, so only the EMPTY_FILE constant itself is skipped,
            // not another file with an empty path.
            if (blob.getLeft() == EMPTY_FILE) {
                continue;
            }
            copy(blob.getLeft(), target.getDaoFactory().getFileDao().getFile(holder.getRow(), pointRow, blob.getRight()));
        }
    }

    private static void copy(File blob, File copy) {
        try {
            // Missing parent folders are created and an existing file at the target path is
            // replaced; an IOException becomes a CommonException.
            Files.createDirectories(copy.getParentFile().toPath());
            Files.copy(blob.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }
}
