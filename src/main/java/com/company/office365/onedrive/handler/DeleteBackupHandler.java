/*
 * Deletes a backup point while keeping its chain usable. voidHandle first resolves the point and
 * its successor. Inside one transaction it then moves the drive rows into the successor, relinks
 * the successor to the deleted point's parent, deletes every table's rows for the point, and drops
 * the object once no point refers to it. The stream folder and the unowned blobs are removed after
 * the transactional block.
 */
package com.company.office365.onedrive.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.BlobCleanup;
import com.company.core.dao.AbstractDao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RetentionUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;

import java.io.File;
import java.util.Arrays;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.FileSystemUtils;

/**
 * Deletes a backup point. Its rows move into the next point of its chain, when there is one, so
 * that point still shows everything; then the point, its remaining rows and the blob files that no
 * row owns any more are removed.
 */
public class DeleteBackupHandler<S extends OneDriveSessionFactory<?, ?>> extends AbstractVoidHandler<S> {

    private final PointRow pointRow;
    private final PointRow nextPointRow;

    /**
     * @param pointRow     the point to delete, or null for the point that the request names
     * @param nextPointRow the point that takes its rows, or null for the point whose parent it is
     */
    public DeleteBackupHandler(PointRow pointRow, PointRow nextPointRow) {
        this.pointRow = pointRow;
        this.nextPointRow = nextPointRow;
    }

    @Override
    protected void voidHandle() {
        S sessionFactory = getSessionFactory();
        // When the constructor argument is null, the handler falls back to the savepoint named in
        // the request, and getRequestedPoint throws if that savepoint does not exist.
        PointRow from = pointRow != null ? pointRow : getRequestedPoint();
        PointRow to = nextPointRow;
        // With no successor given, the handler looks up the point whose parent is the deleted one.
        // The result stays null when the deleted point was the last of its chain, and then no rows
        // are moved.
        if (to == null) {
            PointRow filter = new PointRow();
            filter.setParentId(from.getId());
            to = sessionFactory.getDaoFactory().getPointDao().get(filter);
        }
        ObjectRow objectRow = sessionFactory.getDaoFactory().getObjectDao().get(from.getObjectId());
        // Copied into an effectively final local so that the transactional lambda can capture it.
        PointRow next = to;
        TransactionalProvider.wrap(() -> {
            move(sessionFactory, objectRow, from, next);
            if (next != null) {
                // The successor inherits the deleted point's parent. If that parent is null, the
                // successor becomes the first point of the chain and is marked FULL.
                next.setParentId(from.getParentId());
                next.setType(from.getParentId() == null ? BackupType.FULL : next.getType());
                // The successor's stored row is replaced: it is deleted by id, then saved again
                // with its new parent and type.
                PointRow filter = new PointRow();
                filter.setId(next.getId());
                sessionFactory.getDaoFactory().getPointDao().delete(filter);
                sessionFactory.getDaoFactory().getPointDao().save(next);
            }
            // This runs after the move, so it deletes only the rows that were not carried into the
            // successor.
            removeRows(from);
            PointRow others = new PointRow();
            others.setObjectId(from.getObjectId());
            // The object row is removed only when no point of that object remains; the deleted
            // point is already gone at this step.
            if (objectRow != null && sessionFactory.getDaoFactory().getPointDao().get(others) == null) {
                sessionFactory.getDaoFactory().getObjectDao().delete(objectRow);
            }
        }, sessionFactory);
        // The point's stream folder under the repository is removed whole, after the transactional
        // block has run.
        FileSystemUtils.deleteRecursively(new File(new File(sessionFactory.getRepositoryFolder(), "stream"), from.getId()));
        // Blob cleanup scans the blobs folder and returns how many files it removed, and the log
        // line reports that count.
        int removed = BlobCleanup.cleanup(sessionFactory, new File(sessionFactory.getRepositoryFolder(), "blobs"));
        sessionFactory.info("Deleted point \"{}\"{}, {} blob files removed", from.getId(),
                next == null ? "" : " into \"" + next.getId() + "\"", removed);
    }

    /**
     * Moves the drive rows of one point into the other.
     */
    protected void move(S sessionFactory, ObjectRow objectRow, PointRow fromPointRow, PointRow toPointRow) {
        // Without a successor nothing is moved, and removeRows later deletes the rows together
        // with the point.
        if (toPointRow == null) {
            return;
        }
        // Drive item rows move first and duplicates in the successor are cleaned up. The same pair
        // of steps then repeats for drive rows.
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, DriveItemRow.class, 0, 11);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, sessionFactory.getDaoFactory().getDriveItemDao(),
                DriveItemRow.class, 0, 11, 8);
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, DriveRow.class, 0, 11);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, sessionFactory.getDaoFactory().getDriveDao(),
                DriveRow.class, 0, 11, 8);
    }

    /**
     * The request's source savepoint takes priority over its plain savepoint id.
     */
    private PointRow getRequestedPoint() {
        String id = getSessionFactory().getRequest().hasSourceSavepoint()
                ? getSessionFactory().getRequest().getSourceSavepoint().getId()
                : getSessionFactory().getRequest().getSavepointId();
        PointRow point = getSessionFactory().getDaoFactory().getPointDao().get(id);
        if (point == null) {
            throw CommonException.newBuilder().setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                    .setMessage(String.format("Savepoint \"%s\" not found", id)).build();
        }
        return point;
    }

    /**
     * Removes the point and every row that names it.
     */
    private void removeRows(PointRow point) {
        // Every DAO bean is checked. A table takes part only when its row type declares a common
        // point id index, and that index's position gives the column to delete by.
        for (AbstractDao<?> dao : ApplicationContextProvider.getBeansOfType(AbstractDao.class)) {
            Row row = dao.getEmptyRow();
            int index = Arrays.asList(row.getCommonIndexes()).indexOf(IndexDefinition.POINT_ID);
            if (index >= 0) {
                getSessionFactory().getDaoFactory().getSystemDao().update("DELETE FROM " + row.getTableName() + " WHERE "
                        + row.getColumnNames()[index] + " = :PointId", new MapSqlParameterSource("PointId", point.getId()));
            }
        }
        PointRow filter = new PointRow();
        filter.setId(point.getId());
        getSessionFactory().getDaoFactory().getPointDao().delete(filter);
    }
}
