/*
 * Restores a Teams message's file attachment into a target OneDrive folder and returns the
 * resulting DriveItem, or null when the attachment cannot be located or restored. doHandle turns
 * the content URL into a path and looks up the matching DriveItemRow in the source savepoint of
 * the team's drive. It then checks the session cache, keyed by the row's external id, for a target
 * id from an earlier restore. If there is none, it first searches the target parent folder for an
 * item with the same name. Failing that, it recreates the item's folder chain through child
 * RecoveryDriveItemHandler runs, each parented by the previous run's new id.
 */
package com.company.office365.teams.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.handler.recovery.RecoveryDriveItemHandler;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;

import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * The constructor sets each field once; recoveryQueue is only handed on to the child
 * RecoveryDriveItemHandler instances.
 */
public class RecoveryFileAttachmentHandler extends AbstractHandler<DriveItem, TeamsSessionFactory<?, ?>> {
	private final String contentUrl;
	private final String targetDriveEid;
	private final String targetParentFolderEid;
	private final BlockingQueue<RecoveryDriveItemHandler> recoveryQueue;

	public RecoveryFileAttachmentHandler(final String contentUrl, String targetDriveEid, String targetParentFolderEid,
			BlockingQueue<RecoveryDriveItemHandler> recoveryQueue) {
		this.contentUrl = contentUrl;
		this.targetDriveEid = targetDriveEid;
		this.targetParentFolderEid = targetParentFolderEid;
		this.recoveryQueue = recoveryQueue;
	}

	@Override
	protected DriveItem doHandle() {
		getSessionFactory().info("Begin restore file attachment: {}", this.contentUrl);
		final PointRow currentSP = RepositoryUtil.getSourceSavepoint(getSessionFactory());
		// The source drive id comes from the TeamRow cached in the session under "Office365Teams".
		String driveId = ((TeamRow) getSessionFactory().peekCachedValue("Office365Teams")).getDriveId();
		String filePath = TeamsUtil.getAttachmentPath(contentUrl);
		DriveItemRow fileAttachment = null;
		// An empty path skips the lookup, so fileAttachment stays null and the method returns null
		// below.
		if (!StringUtils.isEmpty(filePath)) {
			fileAttachment = OneDriveUtil.findDriveItemByPath(getSessionFactory(), currentSP, driveId, filePath);
		}
		if (fileAttachment == null) {
			getSessionFactory().info("Can't find drive item with path: {}", this.contentUrl);
			return null;
		}
		getSessionFactory().info("Find drive item with path: {}, id: {}, name: {}", this.contentUrl,
				fileAttachment.getId(), fileAttachment.getName());
		// A non-empty cached value is the target id from an earlier restore of the same source
		// item, and it skips both the search and the restore.
		String newFileEid = getSessionFactory().peekCachedValue(fileAttachment.getExternalId());
		// Attempt to find DriveItem in OneDrive
		if (StringUtils.isEmpty(newFileEid)) {
			getSessionFactory().info("Search DriveItem attachment");
			// A found item is returned at once, without the refetch at the end and without adding
			// anything to the cache.
			DriveItem result = findDriveItem(fileAttachment.getName());
			if (result != null) {
				getSessionFactory().info("Successfully find DriveItem attachment, eid=\"{}\"", result.getId());
				return result;
			}
		}
		// If DriveItem not founded go to the restore logic
		if (StringUtils.isEmpty(newFileEid)) {
			getSessionFactory().info("Not founded. Restore DriveItem attachment");
			// We will recovery parent DriveItems first
			List<DriveItemRow> chainFilePath = OneDriveUtil.getFullDriveItemPathRows(getSessionFactory(), fileAttachment);
			// The chain is the item's path rows with the attachment appended last. The loop starts
			// at index 1, so the first row is never recreated and restoration begins under
			// targetParentFolderEid. For example, the chain [r, docs, a.txt] restores docs under
			// targetParentFolderEid, then a.txt under the new id of docs.
			chainFilePath.add(fileAttachment);
			String targetDrivePath = String.join("/", "drives", this.targetDriveEid);
			String newDriveItemEid = this.targetParentFolderEid;
			for (int i = 1; i < chainFilePath.size(); i++) {
				DriveItemRow chainDriveItem = chainFilePath.get(i);
				// True only for the attachment row appended above.
				boolean isLast = i == chainFilePath.size() - 1;
				getSessionFactory().info("Restore DriveItem=\"{}\", isLast=\"{}\"", chainDriveItem.getName(), isLast);
				// handleChild returns the eid of the item just restored, and that eid becomes the
				// parent for the next row.
				newDriveItemEid = handleChild(new RecoveryDriveItemHandler(chainDriveItem, targetDrivePath,
						newDriveItemEid, isLast, this.recoveryQueue, false));
			}
			// If the loop runs no steps, newDriveItemEid still holds targetParentFolderEid.
			newFileEid = newDriveItemEid;
			getSessionFactory().info("Successfully restore DriveItem attachment, eid=\"{}\"", newFileEid);
		} else {
			getSessionFactory().info("Attached DriveItem restored previously: {} -> {}", fileAttachment.getDriveId(),
					newFileEid);
		}
		if (newFileEid != null) {
			getSessionFactory().info("Finish restore file attachment, driveItemEid: {} -> {}", fileAttachment.getDriveId(),
					newFileEid);
			// The item is fetched by id from the target drive so that the caller receives the full
			// DriveItem rather than just its eid.
			String driveItemPath = String.join("/", "drives", this.targetDriveEid, "items", newFileEid);
			GateCriteria criteria = Office365Util.createCriteriaV1(driveItemPath);
			return getSessionFactory().getGateFactory().getDriveItemGate().get(criteria);
		} else {
			getSessionFactory().info("Can't restore file attachment");
		}
		return null;
	}

	private DriveItem findDriveItem(String driveItemName) {
		// Builds a colon-addressed path relative to the target parent folder. For example, drive
		// "d1", parent "p1" and name "a.txt" give "drives/d1/items/p1:/a.txt:".
		String basePath = String.join("/", "drives", this.targetDriveEid, "items", this.targetParentFolderEid);
		// The colon-wrapped segment makes the gate resolve the name as a child path of the parent
		// item.
		String path = String.join("/", basePath + ":", driveItemName + ":");
		int attempts = 0;
		while (true) {
			try {
				return getSessionFactory().getGateFactory().getDriveItemGate().get(Office365Util.createCriteriaV1(path));
			} catch (Exception ex) {
				// An item that is not there is not found; any other exception is retried, with a
				// one-minute sleep between tries. The 22nd consecutive failure is rethrown.
				if (ex instanceof CommonException && TeamsUtil.isItemNotFoundException((CommonException) ex)) {
					return null;
				}
				if (attempts++ > 20) {
					throw CommonException.build(ex);
				}
				ThreadUtils.sleep(Constants.MILLIS_IN_MINUTE);
			}
		}
	}
}
