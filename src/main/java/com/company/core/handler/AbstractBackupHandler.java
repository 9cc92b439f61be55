/*
 * Runs a backup as a fixed sequence in doHandle: a permission check, the item, the object row
 * found or made for it, the newest earlier point, then a new point saved before any data is
 * written. Subclasses supply the item, its names, its size and the writing of its data through the
 * abstract hooks, which doHandle calls in that order. A RuntimeException while items or point
 * attributes are written runs the delete handler in the same session and is rethrown. Otherwise
 * the status is filled and given the new savepoint id.
 */
package com.company.core.handler;

import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.core.data.Version;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.exception.CommonException;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.RowUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.File;
import java.util.List;

/**
 * A backup of one item into a new point. The point's id is the request's savepoint id; it is
 * INCREMENTAL on the newest earlier point of the same item, else FULL. A run that fails removes
 * its point through the delete handler.
 */
public abstract class AbstractBackupHandler<R, S extends SessionFactory<?, ?>, I> extends AbstractHandler<R, S> {

    /**
     * Removes a failed point; copy handlers reach it through getDeleteBackupHandler to undo a
     * failed copy.
     */
    private final Handler<?, S> deleteBackupHandler;

    protected AbstractBackupHandler(Handler<?, S> deleteBackupHandler) {
        this.deleteBackupHandler = deleteBackupHandler;
    }

    public Handler<?, S> getDeleteBackupHandler() {
        return deleteBackupHandler;
    }

    protected abstract boolean hasPermissions(S sessionFactory);

    protected abstract I getBackupItem(S sessionFactory);

    protected abstract String getBackupName(S sessionFactory, I item);

    protected abstract String getPointName(S sessionFactory, I item);

    protected abstract Long getBackupSize(S sessionFactory, I item);

    /**
     * Readies blobs of the latest savepoint that the backup reads; there are none to ready unless
     * a module names them.
     */
    protected void preloadBlobs(S sessionFactory, String latestSavepointId, File metadataFile) {
    }

    protected abstract void backupItems(S sessionFactory, PointRow pointRow, I item);

    protected void createPointAttributes(PointRow pointRow) {
    }

    protected abstract void logBackupDetails(S sessionFactory, I item);

    /**
     * The three counts are read from DetailedInfo's counters at the moment of logging, together
     * with its elapsed time.
     */
    protected void logDetails(String name, DetailedInfo detailedInfo) {
        getSessionFactory().info("{} discovered: {}, processed: {}, saved: {} in {} ms", name,
                detailedInfo.getDiscoveredCount().get(), detailedInfo.getProcessedCount().get(),
                detailedInfo.getSavedCount().get(), detailedInfo.getElapsedMillis());
    }

    @Override
    protected R doHandle() {
        S sessionFactory = getSessionFactory();
        // The check comes before any row is read or written, so a refused backup saves nothing.
        if (!hasPermissions(sessionFactory)) {
            throw CommonException.newBuilder().setId(PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode())
                    .setMessage("The client doesn't have the permissions that a backup needs.").build();
        }
        I item = getBackupItem(sessionFactory);
        // The object is looked up by the point name as its external id; the backup name is used
        // only when the row is new.
        ObjectRow objectRow = getObjectRow(getPointName(sessionFactory, item), getBackupName(sessionFactory, item));
        PointRow latest = getLatestPoint(objectRow);
        if (latest != null) {
            // A first backup has no earlier point, so there is nothing to preload.
            preloadBlobs(sessionFactory, latest.getId(), new File(sessionFactory.getRepositoryFolder(), "metadata.mv.db"));
        }
        sessionFactory.info("Backup size: {}", getBackupSize(sessionFactory, item));

        // The point is made outside the try, so an empty or taken savepoint id fails without
        // running the delete handler.
        PointRow pointRow = createPoint(objectRow, latest);
        try {
            backupItems(sessionFactory, pointRow, item);
            createPointAttributes(pointRow);
        } catch (RuntimeException ex) {
            sessionFactory.error("Backup failed, removing point " + pointRow.getId(), ex);
            // Only a RuntimeException is caught; the delete handler is bound to this session
            // before it runs, and the original exception is rethrown afterwards.
            Handler.handle(deleteBackupHandler, sessionFactory);
            throw ex;
        }
        logBackupDetails(sessionFactory, item);
        // Status is filled only after a successful run, then set to the new point's id.
        sessionFactory.fillBackupStatus();
        sessionFactory.getStatus().setSavepointId(pointRow.getId());
        return null;
    }

    private ObjectRow getObjectRow(String externalId, String name) {
        ObjectRow filter = new ObjectRow();
        filter.setExternalId(externalId);
        ObjectRow objectRow = getSessionFactory().getDaoFactory().getObjectDao().get(filter);
        // A missing object reuses the filter row, which already carries the external id, gives it
        // a generated id and the name, and saves it; an existing row keeps its stored name.
        if (objectRow == null) {
            objectRow = filter;
            objectRow.generateId(getSessionFactory());
            objectRow.setName(name);
            getSessionFactory().getDaoFactory().getObjectDao().save(objectRow);
        }
        return objectRow;
    }

    private PointRow getLatestPoint(ObjectRow objectRow) {
        PointRow filter = new PointRow();
        filter.setObjectId(objectRow.getId());
        // Rows are ordered descending by the columns that RowUtils builds for PointRow and limited
        // to one; an object with no points gives null.
        List<PointRow> points = getSessionFactory().getDaoFactory().getPointDao().getRows(filter, DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(PointRow.class, 6)).setOrder(Ordering.DESC).setLimit(1));
        return points.isEmpty() ? null : points.get(0);
    }

    private PointRow createPoint(ObjectRow objectRow, PointRow latest) {
        String savepointId = getSessionFactory().getRequest().getSavepointId();
        // The id must be non-empty and not used by any point of this repository; either failure
        // throws before anything is saved.
        if (savepointId.isEmpty() || getSessionFactory().getDaoFactory().getPointDao().get(savepointId) != null) {
            throw CommonException.build("Savepoint id \"%s\" is empty or taken", savepointId);
        }
        PointRow pointRow = new PointRow();
        pointRow.setId(savepointId);
        // With no earlier point the new point is FULL without a parent; with a latest point "p1"
        // it is INCREMENTAL with parent "p1".
        pointRow.setParentId(latest == null ? null : latest.getId());
        pointRow.setObjectId(objectRow.getId());
        pointRow.setType(latest == null ? BackupType.FULL : BackupType.INCREMENTAL);
        pointRow.setVersion(Version.CURRENT);
        String directorId = getSessionFactory().getRequest().getDirectorId();
        // An empty director id in the request falls back to the savepoint id.
        pointRow.setDirectorId(directorId.isEmpty() ? savepointId : directorId);
        pointRow.setCreated(DatetimeUtils.now());
        getSessionFactory().getDaoFactory().getPointDao().save(pointRow);
        return pointRow;
    }
}
