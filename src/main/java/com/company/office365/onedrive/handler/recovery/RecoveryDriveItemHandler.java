/*
 * Restores one stored item into a target drive and can fan out over a folder's subtree. restore
 * chooses the folder or file path, caches the mapping from the item's external id to its new id,
 * and counts the item. For a folder with lastItem set, it queues one handler per child, paging
 * through the stored children 100 at a time. Queued handlers are async, so doHandle returns null
 * for them and the work runs in executeConcurrentProcess.
 */
package com.company.office365.onedrive.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.data.BodyFormat;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.RepositoryUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.gate.model.item.Folder;
import com.company.office365.onedrive.gate.model.item.UploadItemRequest;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.QueueUtils;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.springframework.http.HttpMethod;

/**
 * Restores a backed-up folder or file under a parent of a target drive and returns the new item's
 * id. A folder that exists there already is reused; a file is written over. The children of a
 * last item folder go to the queue, for the recovery's workers.
 */
public class RecoveryDriveItemHandler extends AbstractHandler<String, OneDriveSessionFactory<?, ?>>
        implements ConcurrentHandler {

    private final DriveItemRow driveItemRow;
    private final String targetDrivePath;
    private final String targetParentEid;
    private final boolean lastItem;
    private final BlockingQueue<RecoveryDriveItemHandler> recoveryQueue;
    private final boolean asyncEnabled;

    /**
     * @param targetDrivePath "drives/{drive id}"
     * @param targetParentEid the id of the parent item, or "root"
     * @param lastItem        whether the children of a folder are restored too
     */
    public RecoveryDriveItemHandler(DriveItemRow driveItemRow, String targetDrivePath, String targetParentEid,
                                    boolean lastItem, BlockingQueue<RecoveryDriveItemHandler> recoveryQueue) {
        this(driveItemRow, targetDrivePath, targetParentEid, lastItem, recoveryQueue, false);
    }

    /**
     * @param asyncEnabled whether handling it leaves the work to a worker of the queue
     */
    public RecoveryDriveItemHandler(DriveItemRow driveItemRow, String targetDrivePath, String targetParentEid,
                                    boolean lastItem, BlockingQueue<RecoveryDriveItemHandler> recoveryQueue,
                                    boolean asyncEnabled) {
        this.driveItemRow = driveItemRow;
        this.targetDrivePath = targetDrivePath;
        this.targetParentEid = targetParentEid;
        this.lastItem = lastItem;
        this.recoveryQueue = recoveryQueue;
        this.asyncEnabled = asyncEnabled;
    }

    @Override
    protected String doHandle() {
        // An async handler returns null here, and its new id is only cached later, when restore
        // runs.
        return asyncEnabled ? null : restore();
    }

    @Override
    public boolean asyncEnabled() {
        return asyncEnabled;
    }

    @Override
    public void executeConcurrentProcess() {
        restore();
    }

    private String restore() {
        PointRow pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        String eid = driveItemRow.isContainer() ? restoreFolder() : restoreFile(pointRow);
        // The new id is cached under the source external id, so it can be looked up by that id
        // once the item has been restored.
        getSessionFactory().putCachedValue(driveItemRow.getExternalId(), eid);
        (driveItemRow.isContainer() ? getSessionFactory().getDetailedFolders() : getSessionFactory().getDetailedFiles())
                .getProcessedCount().incrementAndGet();
        // Only a folder with lastItem set is expanded. Every queued child is given lastItem true,
        // so the whole subtree below it follows.
        if (driveItemRow.isContainer() && lastItem) {
            queueChildren(pointRow, eid);
        }
        return eid;
    }

    private String restoreFolder() {
        DriveItem existing = findChild();
        // An existing child of the same name is reused only when it is a folder. Otherwise a new
        // folder is requested, and the saved counter is raised only in that case.
        if (existing != null && existing.isFolder()) {
            return existing.getId();
        }
        // Posts to the parent's children with the name and an empty folder facet, which marks the
        // new item as a folder.
        DriveItem folder = getSessionFactory().getGateFactory().getDriveItemGate().createFolder(
                Office365Util.createCriteriaV1(String.join("/", targetDrivePath, "items", targetParentEid, "children"))
                        .setBody(new UploadItemRequest().setName(driveItemRow.getName()).setFolder(new Folder()),
                                BodyFormat.OBJECT));
        getSessionFactory().getDetailedFolders().getSavedCount().incrementAndGet();
        return folder.getId();
    }

    private String restoreFile(PointRow pointRow) {
        // Addresses the file by path under the parent, items/{parent}:/{name}:/content, and PUTs
        // the stored blob as the body, so an existing file of that name receives the new content.
        DriveItem file = getSessionFactory().getGateFactory().getDriveItemGate().update(Office365Util.createCriteriaV1(
                        String.join("/", targetDrivePath, "items", targetParentEid + ":", driveItemRow.getName() + ":",
                                "content"))
                .setHttpMethod(HttpMethod.PUT)
                .setBody(getSessionFactory().getDaoFactory().getFileDao().getFile(driveItemRow, pointRow,
                        BlobPrefix.OFFICE365_DRIVE_ITEM), BodyFormat.FILE));
        getSessionFactory().getDetailedFiles().getSavedCount().incrementAndGet();
        getSessionFactory().info("Restored file \"{}\" => \"{}\"", driveItemRow.getName(), file.getId());
        return file.getId();
    }

    private DriveItem findChild() {
        try {
            // Uses the same path form to read the child by name. A not-found result yields null,
            // and any other failure is rethrown.
            return getSessionFactory().getGateFactory().getDriveItemGate().get(Office365Util.createCriteriaV1(
                    String.join("/", targetDrivePath, "items", targetParentEid + ":", driveItemRow.getName() + ":")));
        } catch (CommonException ex) {
            if (ex.getCode() == ExceptionCode.RESOURCE_NOT_FOUND) {
                return null;
            }
            throw ex;
        }
    }

    private void queueChildren(PointRow pointRow, String folderEid) {
        // Children are read in pages of 100. The offset grows by the limit after each read, for
        // example 0, 100, 200, until a page comes back empty.
        DaoCriteria.Builder criteria = DaoCriteria.newBuilder().setOffset(0).setLimit(100);
        List<DriveItemRow> children;
        do {
            children = getSessionFactory().getDaoFactory().getDriveItemDao()
                    .getChildrenDriveItemRows(pointRow, driveItemRow.getId(), criteria);
            criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());
            for (DriveItemRow child : children) {
                RecoveryDriveItemHandler handler =
                        new RecoveryDriveItemHandler(child, targetDrivePath, folderEid, true, recoveryQueue, true);
                // Each child handler is initialised with this session factory before it is offered
                // to the queue.
                handler.init(getSessionFactory());
                QueueUtils.offer(handler, recoveryQueue);
            }
        } while (!children.isEmpty());
    }
}
