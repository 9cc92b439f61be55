/*
 * Extends the Outlook session with two more counters, one for drive folders and one for drive
 * files. Both are filed under the TEAM_BACKUP_ITEM_METADATA_AND_CONTENT step. When backup details
 * are filled, the inherited entries come first and then these two counters under their own keys.
 */
package com.company.office365.onedrive.data;

import com.company.core.data.DetailedInfo;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.Map;

import static com.company.product.api.plugin.features.job.JobConstants.EXECUTION_LOGICAL_STEP.TEAM_BACKUP_ITEM_METADATA_AND_CONTENT;

/**
 * A session that also counts drive folders and files.
 */
public class OneDriveSessionFactory<D extends OneDriveDaoFactory, G extends OneDriveGateFactory>
        extends OutlookSessionFactory<D, G> {

    /**
     * Each counter starts empty and is final, so callers update the same object through the
     * getters for the whole session.
     */
    private final DetailedInfo detailedFolders = new DetailedInfo(TEAM_BACKUP_ITEM_METADATA_AND_CONTENT);
    private final DetailedInfo detailedFiles = new DetailedInfo(TEAM_BACKUP_ITEM_METADATA_AND_CONTENT);

    public OneDriveSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> sharedStats) {
        super(request, sharedStats);
    }

    public DetailedInfo getDetailedFolders() {
        return detailedFolders;
    }

    public DetailedInfo getDetailedFiles() {
        return detailedFiles;
    }

    @Override
    protected void fillBackupDetails(Map<String, Object> backupDetails) {
        super.fillBackupDetails(backupDetails);
        // Runs after super so that both counters are added next to the inherited details, as
        // "cnt_od_fld" for folders and "cnt_od_fl" for files.
        fillBackupDetails(backupDetails, "cnt_od_fld", detailedFolders);
        fillBackupDetails(backupDetails, "cnt_od_fl", detailedFiles);
    }
}
