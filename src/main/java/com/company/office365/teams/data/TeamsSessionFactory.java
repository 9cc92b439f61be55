/*
 * Extends the OneDrive session factory with Teams counters: six DetailedInfo objects, each tagged
 * with the job execution step it belongs to. Handlers reach them through the getters, and each
 * getter returns the same instance for the life of this factory. getStepInfos groups them by step
 * for reporting. fillBackupDetails writes their values under short keys into the backup details
 * map, after the OneDrive entries the superclass adds.
 */
package com.company.office365.teams.data;

import com.company.core.data.DetailedInfo;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.teams.dao.TeamsDaoFactory;
import com.company.office365.teams.gate.TeamsGateFactory;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;

import java.util.List;
import java.util.Map;

import static com.company.core.util.ProtobufUtil.isEnabledTeamsExportApi;
import static com.company.core.util.SessionUtil.mergeInfos;
import static com.company.product.api.plugin.features.job.JobConstants.EXECUTION_LOGICAL_STEP.TEAM_BACKUP_ITEM_METADATA_AND_CONTENT;
import static com.company.product.api.plugin.features.job.JobConstants.EXECUTION_LOGICAL_STEP.TEAM_BACKUP_METADATA;
import static java.util.Arrays.asList;

public class TeamsSessionFactory<D extends TeamsDaoFactory, G extends TeamsGateFactory>
        extends OneDriveSessionFactory<D, G> {

    /**
     * Teams and team attachments are tagged with the metadata step; channels, tabs, chat messages
     * and members are tagged with the item metadata-and-content step.
     */
    private final DetailedInfo detailedTeams = new DetailedInfo(TEAM_BACKUP_METADATA);
    private final DetailedInfo detailedTeamAttachments = new DetailedInfo(TEAM_BACKUP_METADATA);
    private final DetailedInfo detailedChannels = new DetailedInfo(TEAM_BACKUP_ITEM_METADATA_AND_CONTENT);
    private final DetailedInfo detailedTabs = new DetailedInfo(TEAM_BACKUP_ITEM_METADATA_AND_CONTENT);
    private final DetailedInfo detailedChatMessages = new DetailedInfo(TEAM_BACKUP_ITEM_METADATA_AND_CONTENT);
    private final DetailedInfo detailedMembers = new DetailedInfo(TEAM_BACKUP_ITEM_METADATA_AND_CONTENT);


    public TeamsSessionFactory(Request request, SharedResourcesProducer<PrimaryProtocol.Status> sharedStats) {
        super(request, sharedStats);
    }

    public DetailedInfo getDetailedTeams() {
        return detailedTeams;
    }

    public DetailedInfo getDetailedTeamAttachments() {
        return detailedTeamAttachments;
    }

    public DetailedInfo getDetailedChannels() {
        return detailedChannels;
    }

    public DetailedInfo getDetailedTabs() {
        return detailedTabs;
    }

    public DetailedInfo getDetailedChatMessages() {
        return detailedChatMessages;
    }

    public DetailedInfo getDetailedMembers() {
        return detailedMembers;
    }

    protected List<DetailedInfo> getStepInfos() {
        // Returns two entries: teams on its own, and one info for the item step merged from
        // channels, tabs, chat messages and the inherited folder and file infos; attachments and
        // members appear in neither.
        return asList(detailedTeams, mergeInfos(TEAM_BACKUP_ITEM_METADATA_AND_CONTENT, detailedChannels,
                detailedTabs, detailedChatMessages, getDetailedFolders(), getDetailedFiles()));
    }

    @Override
    protected void fillBackupDetails(Map<String, Object> backupDetails) {
        // Calls super first so the OneDrive entries are written before the Teams ones; team
        // attachments get no key here.
        super.fillBackupDetails(backupDetails);
        fillBackupDetails(backupDetails, "cnt_tm", detailedTeams);
        fillBackupDetails(backupDetails, "cnt_tm_ch", detailedChannels);
        fillBackupDetails(backupDetails, "cnt_tm_ch_tb", detailedTabs);
        fillBackupDetails(backupDetails, "cnt_tm_ch_mes", detailedChatMessages);
        fillBackupDetails(backupDetails, "cnt_tm_memb", detailedMembers);
        // Records whether the Teams export API is enabled for this session, as ProtobufUtil
        // decides.
        backupDetails.put("export_api", isEnabledTeamsExportApi(this));
    }
}
