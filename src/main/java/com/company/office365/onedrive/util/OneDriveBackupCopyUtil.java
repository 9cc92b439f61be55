/*
 * Reads the drive item rows of a point page by page and turns them into copy work.
 * processDriveItemRowRows queues one CopyHolder per row of the point itself, and pairs each live
 * file with its content blob file under the OFFICE365_DRIVE_ITEM prefix.
 * processIncrementalDriveItemRowBlobs tells the session's pipe provider that the content blobs of
 * live files held by other points are unchanged. Both page the same way: the offset moves on by
 * the page size until a page comes back empty.
 */
package com.company.office365.onedrive.util;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.util.CopyHolder;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.util.QueueUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The drive items of a copied point.
 */
public final class OneDriveBackupCopyUtil {

    private OneDriveBackupCopyUtil() {
    }

    /**
     * Queues each drive item row of the point, a live file with its content blob.
     */
    public static void processDriveItemRowRows(PointRow pointRow, OneDriveSessionFactory<?, ?> sessionFactory,
                                               BlockingQueue<CopyHolder> holders) {
        DriveItemRow filter = new DriveItemRow();
        filter.setPointId(pointRow.getId());
        // Pages hold 500 rows, and the offset moves by the limit, so 1,200 rows are read at
        // offsets 0, 500 and 1000, and the empty page at 1500 ends the loop.
        DaoCriteria.Builder criteria = DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        List<DriveItemRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getDriveItemDao().getRows(filter, criteria);
            criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());
            for (DriveItemRow row : rows) {
                sessionFactory.isAborted();
                List<Pair<File, BlobPrefix>> blobFiles = new ArrayList<>();
                // Folders and rows with status DELETE still get a holder, only with an empty blob
                // list, so the copy sees every row.
                if (!row.isContainer() && !Objects.equals(row.getStatus(), Status.DELETE)) {
                    blobFiles.add(Pair.of(sessionFactory.getDaoFactory().getFileDao()
                            .getFile(row, pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM), BlobPrefix.OFFICE365_DRIVE_ITEM));
                }
                // Holders reach the queue in page order, one per row.
                QueueUtils.offer(new CopyHolder(row, blobFiles), holders);
            }
        } while (!rows.isEmpty());
    }

    /**
     * Marks the content blobs of the live files of the parent points as unchanged in the point.
     */
    public static void processIncrementalDriveItemRowBlobs(PointRow pointRow, OneDriveSessionFactory<?, ?> sessionFactory) {
        // Pages of 1,000 rows from getRecursiveFull are read until a page comes back empty.
        DaoCriteria.Builder criteria = DaoCriteria.newBuilder().setOffset(0).setLimit(1_000);
        List<DriveItemRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getDriveItemDao().getRecursiveFull(pointRow, criteria);
            criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());
            for (DriveItemRow row : rows) {
                // Rows whose point id equals this point's id are skipped, as are folders and
                // deleted rows, so only live files that belong to other points are marked.
                if (!row.isContainer() && !Objects.equals(row.getStatus(), Status.DELETE)
                        && !Objects.equals(row.getPointId(), pointRow.getId())) {
                    sessionFactory.getPipeProvider().fileNotChanged(sessionFactory.getDaoFactory().getFileDao()
                            .getFile(row, pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM));
                }
            }
        } while (!rows.isEmpty());
    }
}
