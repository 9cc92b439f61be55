/*
 * Backs up one Teams team, plus its drive when one exists, by filling in the hooks of
 * AbstractBackupHandler. getBackupItem resolves the team and also stores its drive in driveRow,
 * and hasPermissions stores the bulk-export switch in runChatMessageBulkBackup. Sizing, blob
 * preloading and backup all read these two fields, so both methods must run first. The real work
 * is done by child handlers run through handleChild, which fill the session factory's detailed
 * counters. createPointAttributes saves those counters as point attributes, and logBackupDetails
 * logs them.
 */
package com.company.office365.teams.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.Status;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.handler.AbstractBackupHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.dao.model.DriveRelationship;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.handler.ObtainDriveHandler;
import com.company.office365.onedrive.handler.backup.DriveBackupHandler;
import com.company.office365.onedrive.handler.backup.DriveItemDeltaBackupHandler;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.Team;
import com.company.office365.teams.handler.CalculateItemsHandler;
import com.company.office365.teams.handler.DeleteBackupHandler;
import com.company.office365.teams.handler.ObtainTeamHandler;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class BackupHandler extends AbstractBackupHandler<Void, TeamsSessionFactory<?, ?>, TeamRow> {

    /**
     * Set by hasPermissions from the Teams export API setting. When true, messages are sized and
     * backed up in bulk, and chat message packs are preloaded even with CBT off. It stays false
     * until hasPermissions runs.
     */
    private boolean runChatMessageBulkBackup = false;
    /**
     * The team's drive as found by getBackupItem, or null when the team has none. Null skips drive
     * sizing and drive backup.
     */
    private DriveRow driveRow = null;

    public BackupHandler() {
        // The Teams DeleteBackupHandler is given to the base class as this backup's delete
        // handler.
        super(new DeleteBackupHandler());
    }

    @Override
    protected boolean hasPermissions(TeamsSessionFactory<?, ?> sessionFactory) {
        // The bulk-export flag is set before any permission check, so it is stored even when the
        // method returns false. The checks short-circuit: the first missing permission ends them,
        // and true needs all eight.
        OAuth2Gate<TokenInfo> oAuth2Gate = this.getSessionFactory().getGateFactory().getOAuth2Gate();
        runChatMessageBulkBackup = ProtobufUtil.isEnabledTeamsExportApi(sessionFactory);

        return oAuth2Gate.hasPermission(new String[]{"TeamSettings.ReadWrite.All"})
                && oAuth2Gate.hasPermission(new String[]{"TeamsAppInstallation.ReadWriteAndConsentForTeam.All"})
                && oAuth2Gate.hasPermission(new String[]{"TeamMember.ReadWrite.All"})
                && oAuth2Gate.hasPermission(new String[]{"TeamworkTag.ReadWrite.All"})
                && oAuth2Gate.hasPermission(new String[]{"ChannelMessage.Read.All"})
                && oAuth2Gate.hasPermission(new String[]{"ChannelSettings.ReadWrite.All"})
                && oAuth2Gate.hasPermission(new String[]{"TeamsTab.ReadWrite.All"})
                && oAuth2Gate.hasPermission(new String[]{"Files.ReadWrite.All"});
    }

    @Override
    protected TeamRow getBackupItem(TeamsSessionFactory<?, ?> sessionFactory) {
        // The first source mailbox value (index 0) is used as the team's external id. The same id
        // also finds the team's drive below.
        String externalTeamId = ProtobufUtil.getSourceOffice365Mailbox(this.getSessionFactory(), 0);
        Team team = this.handleChild(new ObtainTeamHandler(externalTeamId));
        TeamRow teamRow = ApplicationContextProvider.getConversionService().convert(team, TeamRow.class);
        // This side effect fills driveRow for getBackupSize and backupItems. A team without a
        // drive leaves it null.
        driveRow = this.getDriveRow(externalTeamId);
        return teamRow;
    }

    @Override
    protected String getBackupName(TeamsSessionFactory<?, ?> sessionFactory, TeamRow teamRow) {
        return teamRow.getDisplayName();
    }

    @Override
    protected String getPointName(TeamsSessionFactory<?, ?> sessionFactory, TeamRow teamRow) {
        return teamRow.getExternalId();
    }

    @Override
    protected Long getBackupSize(TeamsSessionFactory<?, ?> sessionFactory, TeamRow teamRow) {
        // The Teams counter is bracketed by started and finished around both size calculations.
        // The result is the total that the child handlers added into the session factory, not a
        // value computed here.
        this.getSessionFactory().getDetailedTeams().started();
        this.handleChild(new CalculateItemsHandler(teamRow, this.runChatMessageBulkBackup));

        if (this.driveRow != null) {
            this.handleChild(new com.company.office365.onedrive.handler.backup.CalculateItemsHandler(this.driveRow));
        }

        this.getSessionFactory().getDetailedTeams().finished();
        return sessionFactory.getTotalSize().get();
    }

    @Override
    protected void preloadBlobs(TeamsSessionFactory<?, ?> sessionFactory, String latestSavepointId, File metadataFile) {
        super.preloadBlobs(sessionFactory, latestSavepointId, metadataFile);

        // Packs are only needed for a CBT (delta) backup or a bulk backup. With both off, only the
        // base class preload is done.
        if (!ProtobufUtil.isCbtEnabled(getSessionFactory()) && !runChatMessageBulkBackup) {
            sessionFactory.info("No needs to preload chat message packs for backup with disabled CBT");
            return;
        }

        // The first point row is used as the point whose packs are preloaded. If the point DAO
        // returns no rows, get(0) throws IndexOutOfBoundsException.
        PointRow pointRow = this.getSessionFactory().getDaoFactory().getPointDao().getRows().get(0);
        if (TeamsUtil.canExistChatMessagePack(pointRow)) {
            sessionFactory.info(String.format("Will be preloaded chat message packs for point %s, %s", pointRow.getType(), pointRow.getVersion()));
            // A set, so two channels that map to the same blob path give a single download entry.
            Set<String> paths = new HashSet<>();
            List<ChannelRow> channelRows = this.getSessionFactory().getDaoFactory().getChannelDao()
                    .getRecursiveFull(pointRow, DaoCriteria.newBuilder());

            for (ChannelRow channelRow : channelRows) {
                // Deleted channels get no pack path, so their packs are not downloaded.
                if (Objects.equals(channelRow.getStatus(), Status.DELETE)) {
                    continue;
                }

                // The path joins the last name of the blob path, the corrected chat-message-pack
                // prefix, and the channel's blob file name. For example, if getBlobPath returns
                // "/x/store", the first part is "store".
                String pathToBlob = String.join("/",
                        new File(SaaS2StreamUtils.getBlobPath(sessionFactory)).getName(),
                        StringUtils.getCorrectedBlobPrefix(BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK),
                        sessionFactory.getDaoFactory().getFileDao().getBlobFileName(channelRow)
                );
                paths.add(pathToBlob);
            }

            if (!paths.isEmpty()) {
                try {
                    // A failed download only logs a warning. The backup goes on without the
                    // preloaded packs instead of failing.
                    SaaS2StreamUtils.downloadFiles(sessionFactory, pointRow.getDirectorId(), new ArrayList<>(paths));
                } catch (CommonException ex) {
                    CommonException.ignore(ex);
                    sessionFactory.warn("Not exist/cannot prepare ChatMessageHolders for point \"{}\"", pointRow.getId());
                }
            }

        } else {
            sessionFactory.info("No chat message packs for point {}, (version: {}), skip preloading", pointRow.getId(), pointRow.getVersion());
        }

    }

    protected void createPointAttributes(PointRow pointRow) {
        // These ids feed the message count at the end, so messages stored under earlier points are
        // counted too.
        List<String> allPointIds = this.getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());

        // Only when bit 0x800 of the request flags is set are the eight counters acquired before
        // attributes are written. For example, flags 0x801 & 0x800 gives 0x800, so they are
        // acquired; 0x001 gives 0, so they are not.
        if (!Objects.equals(ProtobufUtil.getRequestFlags(this.getSessionFactory()) & 0x800, 0)) {
            SessionUtil.acquireItemsCount(this.getSessionFactory().getDetailedTeams());
            SessionUtil.acquireItemsCount(this.getSessionFactory().getDetailedTeamAttachments());
            SessionUtil.acquireItemsCount(this.getSessionFactory().getDetailedChannels());
            SessionUtil.acquireItemsCount(this.getSessionFactory().getDetailedTabs());
            SessionUtil.acquireItemsCount(this.getSessionFactory().getDetailedChatMessages());
            SessionUtil.acquireItemsCount(this.getSessionFactory().getDetailedMembers());
            SessionUtil.acquireItemsCount(this.getSessionFactory().getDetailedFolders());
            SessionUtil.acquireItemsCount(this.getSessionFactory().getDetailedFiles());

        }

        // Drive-level attributes are written first.
        com.company.office365.onedrive.handler.backup.BackupHandler.createPointAttributes(pointRow,
                this.getSessionFactory());

        // Each plain count attribute takes a counter's saved count, and its FULL twin takes the
        // processed count. Channels and tabs follow this pattern; messages do not.
        PointAttributeRow channelPointAttributeRow = RepositoryUtil.createLongPointAttribute(this.getSessionFactory(), pointRow, AttributeCode.TEAM_CHANNEL_COUNT,
                this.getSessionFactory().getDetailedChannels().getSavedCount().get());
        this.getSessionFactory().getDaoFactory().getPointAttributeDao().save(channelPointAttributeRow);
        PointAttributeRow channelFullPointAttributeRow = RepositoryUtil.createLongPointAttribute(this.getSessionFactory(), pointRow, AttributeCode.TEAM_CHANNEL_COUNT_FULL,
                this.getSessionFactory().getDetailedChannels().getProcessedCount().get());
        this.getSessionFactory().getDaoFactory().getPointAttributeDao().save(channelFullPointAttributeRow);
        PointAttributeRow tabPointAttributeRow = RepositoryUtil.createLongPointAttribute(this.getSessionFactory(), pointRow, AttributeCode.CHANNEL_TAB_COUNT,
                this.getSessionFactory().getDetailedTabs().getSavedCount().get());
        this.getSessionFactory().getDaoFactory().getPointAttributeDao().save(tabPointAttributeRow);
        PointAttributeRow tabFullPointAttributeRow = RepositoryUtil.createLongPointAttribute(this.getSessionFactory(), pointRow, AttributeCode.CHANNEL_TAB_COUNT_FULL,
                this.getSessionFactory().getDetailedTabs().getProcessedCount().get());
        this.getSessionFactory().getDaoFactory().getPointAttributeDao().save(tabFullPointAttributeRow);
        PointAttributeRow messagesPointAttributeRow = RepositoryUtil.createLongPointAttribute(this.getSessionFactory(), pointRow, AttributeCode.CHANNEL_MESSAGE_COUNT,
                this.getSessionFactory().getDetailedChatMessages().getSavedCount().get());
        this.getSessionFactory().getDaoFactory().getPointAttributeDao().save(messagesPointAttributeRow);

        // Count messages over all parent points, excluding deleted ones
        ChatMessageRow messageFilter = new ChatMessageRow();
        messageFilter.setColumnValue(ChatMessageRow.POINT_ID_INDEX, allPointIds);
        messageFilter.setColumnValue(ChatMessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
        // CHANNEL_MESSAGE_COUNT_FULL comes from this database count over every parent point, not
        // from the in-memory processed counter that channels and tabs use.
        long countAllAliveChatMessages = this.getSessionFactory().getDaoFactory().getChatMessageDao().getRecursiveCount(messageFilter);

        PointAttributeRow messagesFullPointAttributeRow = RepositoryUtil.createLongPointAttribute(this.getSessionFactory(), pointRow,
                AttributeCode.CHANNEL_MESSAGE_COUNT_FULL, countAllAliveChatMessages);
        this.getSessionFactory().getDaoFactory().getPointAttributeDao().save(messagesFullPointAttributeRow);
    }

    @Override
    protected void backupItems(TeamsSessionFactory<?, ?> sessionFactory, PointRow pointRow, TeamRow teamRow) {
        // The drive and its delta items are backed up before the team. The drive id is then set on
        // teamRow, so BackupTeamHandler receives the row with it.
        if (this.driveRow != null) {
            this.handleChild(new DriveBackupHandler(pointRow, this.driveRow));
            this.handleChild(new DriveItemDeltaBackupHandler(pointRow, teamRow.getDisplayName()));
            teamRow.setDriveId(this.driveRow.getId());
        }

        // Members, channels and tabs follow the team, and messages come last.
        this.handleChild(new BackupTeamHandler(pointRow, teamRow));
        this.handleChild(new BackupTeamMemberHandler(pointRow));
        this.handleChild(new BackupChannelHandler(pointRow));
        this.handleChild(new BackupTabHandler(pointRow, teamRow.getExternalId()));

        // The message strategy goes in order of precedence. Bulk export wins even with CBT on.
        // Otherwise CBT picks the delta handler, and with neither, every message is backed up in
        // full.
        if (runChatMessageBulkBackup) {
            this.handleChild(new BulkBackupChatMessageHandler(pointRow));
        } else if (ProtobufUtil.isCbtEnabled(this.getSessionFactory())) {
            this.handleChild(new BackupDeltaChatMessageHandler(pointRow));
        } else {
            this.handleChild(new BackupChatMessageHandler(pointRow));
        }
    }

    @Override
    protected void logBackupDetails(TeamsSessionFactory<?, ?> sessionFactory, TeamRow teamRow) {
        // Each detailed counter is logged under a fixed label. The team row is not used.
        logDetails("Teams", sessionFactory.getDetailedTeams());
        logDetails("Team attachments", sessionFactory.getDetailedTeamAttachments());
        logDetails("Channels", sessionFactory.getDetailedChannels());
        logDetails("Tabs", sessionFactory.getDetailedTabs());
        logDetails("Messages", sessionFactory.getDetailedChatMessages());
        logDetails("Members", sessionFactory.getDetailedMembers());
        logDetails("Folders", sessionFactory.getDetailedFolders());
        logDetails("Files", sessionFactory.getDetailedFiles());
    }

    private DriveRow getDriveRow(String externalTeamId) {
        // TeamsUtil returns null when the team has no drive, and this method then returns null
        // too. Otherwise the drive row is marked with the GROUP relationship before it is
        // returned.
        Drive drive = TeamsUtil.getTeamDrive(this.getSessionFactory(), externalTeamId);

        if (drive != null) {
            DriveRow driveRow = this.handleChild(new ObtainDriveHandler(drive.getId()));
            driveRow.setRelationship(DriveRelationship.GROUP);

            return driveRow;
        }
        return null;
    }
}
