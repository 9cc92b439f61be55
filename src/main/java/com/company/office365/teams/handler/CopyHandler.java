/*
 * Copies a Teams recovery point's database rows and their blob files into a target store.
 * prepareCopyData reads teams, users, channels, channel metadata, tabs, chat messages, drives and
 * drive items for the point, in that order. For each row it builds a CopyHolder with the row and
 * the blob files found for it, and offers it to the shared holders queue; the base class then
 * hands each row back to processRow, which saves it through the matching DAO. processIncremental
 * runs separately. For rows stored under the ids that getAllParentIds returns, it tells the pipe
 * provider that their blob files have not changed, so those blobs are not queued for copying.
 */
package com.company.office365.teams.handler;

import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.entry.AbstractEntry;
import com.company.core.handler.AbstractCopyHandler;
import com.company.core.util.CopyHolder;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.util.OneDriveBackupCopyUtil;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.teams.dao.TeamsDaoFactory;
import com.company.office365.teams.dao.model.ChannelMetadataRow;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.handler.backup.BackupHandler;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Teams-specific copy handler; the generic queueing and copy loop live in AbstractCopyHandler, and
 * this class only supplies how rows and blobs are found and saved.
 */
public class CopyHandler extends AbstractCopyHandler<TeamsSessionFactory<?, ?>> {
    
    /**
     * A new BackupHandler is passed to the base class, which keeps it for its own use; this class
     * never touches it directly.
     */
    public CopyHandler() {
        super(new BackupHandler());
    }
    
    /**
     * The unchecked and raw-type suppression covers building a TeamsSessionFactory parameterised
     * with TeamsDaoFactory and returning it as the wildcard type the base class expects.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected TeamsSessionFactory<?, ?> createTargetSessionFactory(PrimaryProtocol.Request request) {
        // The factory is built from the incoming request only, with null as its second argument.
        // Its DAO factory is injected on the next line, so it must not be used for DAO access
        // before that.
        TeamsSessionFactory<TeamsDaoFactory, ?> sessionFactory = new TeamsSessionFactory<>(request, null);
        // The DAO factory is taken from the application bean context rather than created here, so
        // every target session shares the same TeamsDaoFactory bean.
        sessionFactory.setDaoFactory(AbstractEntry.getBean(TeamsDaoFactory.class));
        return sessionFactory;
    }
    
    /**
     * Each entity type is paged with its own DaoCriteria builder and a filter on the point id. The
     * order of the blocks sets the order in which holders enter the queue: teams, users, channels,
     * metadata, tabs, chat messages, drives, drive items.
     */
    @Override
    protected void prepareCopyData(TeamsSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        
        // Pages of 500 rows, starting at offset 0; the builder is reused and its offset is
        // advanced in place after every query.
        DaoCriteria.Builder daoTeamRowCriteriaBuilder =
                DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        TeamRow teamRowFilter = new TeamRow();
        teamRowFilter.setPointId(pointRow.getId());
        List<TeamRow> teamRows;
        do {
            teamRows =
                    sessionFactory.getDaoFactory().getTeamDao().getRows(teamRowFilter, daoTeamRowCriteriaBuilder);
            // The offset moves forward by the limit before the page is processed. With 1,200 team
            // rows, the queries use offsets 0, 500, 1000 and 1500, and the fourth returns an empty
            // list, which ends the do-while.
            daoTeamRowCriteriaBuilder.setOffset(
                    daoTeamRowCriteriaBuilder.getOffset().longValue() + daoTeamRowCriteriaBuilder.getLimit().longValue());
            for (TeamRow teamRow : teamRows) {
                // Called once before each row is queued; its return value is not used here.
                sessionFactory.isAborted();
                List<Pair<File, BlobPrefix>> blobFiles = new ArrayList<>();
                // Rows with status DELETE are still queued, but with an empty blob list, so only
                // the row is copied and no blob files go with it.
                if (!Objects.equals(teamRow.getStatus(), Status.DELETE)) {
                    // The team photo is the only team blob that may be missing on disk. When the
                    // file does not exist it is replaced by EMPTY_FILE, so the holder still
                    // carries a photo entry under the OFFICE365_TEAM_PHOTO prefix.
                    File teamRowPhotoBlobFile = TeamsUtil.getTeamBlobFile(sessionFactory, teamRow, pointRow,
                            BlobPrefix.OFFICE365_TEAM_PHOTO);
                    if (!teamRowPhotoBlobFile.exists()) {
                        teamRowPhotoBlobFile = EMPTY_FILE;
                    }
                    blobFiles.add(
                            Pair.of(teamRowPhotoBlobFile, BlobPrefix.OFFICE365_TEAM_PHOTO));
                    // The team, application and tag blobs are added without an existence check,
                    // unlike the photo above.
                    blobFiles.add(
                            Pair.of(TeamsUtil.getTeamBlobFile(sessionFactory, teamRow, pointRow, BlobPrefix.OFFICE365_TEAM),
                                    BlobPrefix.OFFICE365_TEAM));
                    blobFiles.add(Pair.of(
                            TeamsUtil.getTeamBlobFile(sessionFactory, teamRow, pointRow, BlobPrefix.OFFICE365_TEAM_APPLICATION),
                            BlobPrefix.OFFICE365_TEAM_APPLICATION));
                    blobFiles.add(
                            Pair.of(TeamsUtil.getTeamBlobFile(sessionFactory, teamRow, pointRow,
                                    BlobPrefix.OFFICE365_TEAM_TAG), BlobPrefix.OFFICE365_TEAM_TAG));
                }
                // Each holder pairs one row with its blob files; QueueUtils.offer puts it on the
                // holders queue that the base class consumes.
                QueueUtils.offer(new CopyHolder(teamRow, blobFiles), holders);
            }
        } while (!teamRows.isEmpty());
        
        // Users are not paged here; the base class helper processRowForBackCopyDiscrete handles
        // the UserRow rows of this point through the user DAO.
        processRowForBackCopyDiscrete(sessionFactory.getDaoFactory().getUserDao(), pointRow, UserRow.class,
                sessionFactory);
        
        // Channels are paged the same way as teams, 500 per query, with a filter on the point id.
        DaoCriteria.Builder daoChannelRowCriteriaBuilder =
                DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        ChannelRow channelRowFilter = new ChannelRow();
        channelRowFilter.setPointId(pointRow.getId());
        List<ChannelRow> channelRows;
        do {
            channelRows =
                    sessionFactory.getDaoFactory().getChannelDao().getRows(channelRowFilter, daoChannelRowCriteriaBuilder);
            daoChannelRowCriteriaBuilder.setOffset(
                    daoChannelRowCriteriaBuilder.getOffset().longValue() + daoChannelRowCriteriaBuilder.getLimit().longValue());
            for (ChannelRow channelRow : channelRows) {
                sessionFactory.isAborted();
                List<Pair<File, BlobPrefix>> blobFiles = new ArrayList<>();
                // A channel that is not deleted has exactly one blob, taken from the file DAO
                // under the OFFICE365_TEAM_CHANNEL prefix, with no existence check.
                if (!Objects.equals(channelRow.getStatus(), Status.DELETE)) {
                    blobFiles.add(Pair.of(
                            sessionFactory.getDaoFactory().getFileDao()
                                    .getFile(channelRow, pointRow, BlobPrefix.OFFICE365_TEAM_CHANNEL),
                            BlobPrefix.OFFICE365_TEAM_CHANNEL));
                }
                QueueUtils.offer(new CopyHolder(channelRow, blobFiles), holders);
            }
        } while (!channelRows.isEmpty());
        
        // Channel metadata rows carry the packed chat messages of a channel.
        DaoCriteria.Builder daoMetadataRowCriteriaBuilder =
                DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        ChannelMetadataRow metadataRowFilter = new ChannelMetadataRow();
        metadataRowFilter.setPointId(pointRow.getId());
        List<ChannelMetadataRow> metadataRows;
        do {
            metadataRows =
                    sessionFactory.getDaoFactory().getChannelMetadataDao().getRows(metadataRowFilter, daoMetadataRowCriteriaBuilder);
            daoMetadataRowCriteriaBuilder.setOffset(
                    daoMetadataRowCriteriaBuilder.getOffset().longValue() + daoMetadataRowCriteriaBuilder.getLimit().longValue());
            for (ChannelMetadataRow metadataRow : metadataRows) {
                sessionFactory.isAborted();
                List<Pair<File, BlobPrefix>> blobFiles = new ArrayList<>();
                // The chat message pack is looked up under OFFICE365_TEAM_CHAT_MESSAGE_PACK and,
                // like the team photo, falls back to EMPTY_FILE when no file exists.
                if (!Objects.equals(metadataRow.getStatus(), Status.DELETE)) {
                    File metadataRowBlobFile =
                            sessionFactory.getDaoFactory().getFileDao().getFile(metadataRow, pointRow,
                            BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK);
                    if (!metadataRowBlobFile.exists()) {
                        metadataRowBlobFile = EMPTY_FILE;
                    }
                    blobFiles.add(Pair.of(metadataRowBlobFile, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK));
                }
                QueueUtils.offer(new CopyHolder(metadataRow, blobFiles), holders);
            }
        } while (!metadataRows.isEmpty());
        
        // Tabs follow the channel pattern: one OFFICE365_TEAM_CHANNEL_TAB blob per row that is not
        // deleted.
        DaoCriteria.Builder daoTabRowCriteriaBuilder =
                DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        TabRow tabRowFilter = new TabRow();
        tabRowFilter.setPointId(pointRow.getId());
        List<TabRow> tabRows;
        do {
            tabRows =
                    sessionFactory.getDaoFactory().getTabDao().getRows(tabRowFilter, daoTabRowCriteriaBuilder);
            daoTabRowCriteriaBuilder.setOffset(
                    daoTabRowCriteriaBuilder.getOffset().longValue() + daoTabRowCriteriaBuilder.getLimit().longValue());
            for (TabRow tabRow : tabRows) {
                sessionFactory.isAborted();
                List<Pair<File, BlobPrefix>> blobFiles = new ArrayList<>();
                if (!Objects.equals(tabRow.getStatus(), Status.DELETE)) {
                    blobFiles.add(Pair.of(
                            sessionFactory.getDaoFactory().getFileDao()
                                    .getFile(tabRow, pointRow, BlobPrefix.OFFICE365_TEAM_CHANNEL_TAB),
                            BlobPrefix.OFFICE365_TEAM_CHANNEL_TAB));
                }
                QueueUtils.offer(new CopyHolder(tabRow, blobFiles), holders);
            }
        } while (!tabRows.isEmpty());
        
        // Chat messages follow the same pattern, with one OFFICE365_TEAM_CHAT_MESSAGE blob per row
        // that is not deleted.
        DaoCriteria.Builder daoChatMessageRowCriteriaBuilder =
                DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        ChatMessageRow chatMessageRowFilter = new ChatMessageRow();
        chatMessageRowFilter.setPointId(pointRow.getId());
        List<ChatMessageRow> chatMessageRows;
        do {
            chatMessageRows =
                    sessionFactory.getDaoFactory().getChatMessageDao().getRows(chatMessageRowFilter, daoChatMessageRowCriteriaBuilder);
            daoChatMessageRowCriteriaBuilder.setOffset(
                    daoChatMessageRowCriteriaBuilder.getOffset().longValue() + daoChatMessageRowCriteriaBuilder.getLimit().longValue());
            for (ChatMessageRow chatMessageRow : chatMessageRows) {
                sessionFactory.isAborted();
                List<Pair<File, BlobPrefix>> blobFiles = new ArrayList<>();
                if (!Objects.equals(chatMessageRow.getStatus(), Status.DELETE)) {
                    blobFiles.add(Pair.of(
                            sessionFactory.getDaoFactory().getFileDao()
                                    .getFile(chatMessageRow, pointRow, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE),
                            BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE));
                }
                QueueUtils.offer(new CopyHolder(chatMessageRow, blobFiles), holders);
            }
        } while (!chatMessageRows.isEmpty());
        
        // Drives are handled through the base class helper, like users, using the drive DAO.
        processRowForBackCopyDiscrete(sessionFactory.getDaoFactory().getDriveDao(), pointRow,
                DriveRow.class, sessionFactory);
        
        // Drive items are read and queued by the OneDrive utility, which writes into the same
        // holders queue, so they follow the drive rows.
        OneDriveBackupCopyUtil.processDriveItemRowRows(pointRow, sessionFactory, holders);
        
    }
    
    /**
     * Saves one copied row by picking the DAO that matches the row's runtime type. Every row type
     * queued by prepareCopyData has a branch here, along with PointAttributeRow. Any other type
     * ends in the exception at the bottom, so a new row type added to the copy must also get a
     * branch here.
     */
    @Override
    protected void processRow(TeamsSessionFactory<?, ?> sessionFactory, Row row) {
        if (row instanceof UserRow) {
            sessionFactory.getDaoFactory().getUserDao().save((UserRow) row);
        } else if (row instanceof TeamRow) {
            sessionFactory.getDaoFactory().getTeamDao().save((TeamRow) row);
        } else if (row instanceof ChannelRow) {
            sessionFactory.getDaoFactory().getChannelDao().save((ChannelRow) row);
        } else if (row instanceof TabRow) {
            sessionFactory.getDaoFactory().getTabDao().save((TabRow) row);
        } else if (row instanceof ChatMessageRow) {
            sessionFactory.getDaoFactory().getChatMessageDao().save((ChatMessageRow) row);
        } else if (row instanceof PointAttributeRow) {
            sessionFactory.getDaoFactory().getPointAttributeDao().save((PointAttributeRow) row);
        } else if (row instanceof DriveRow) {
            sessionFactory.getDaoFactory().getDriveDao().save((DriveRow) row);
        } else if (row instanceof DriveItemRow) {
            sessionFactory.getDaoFactory().getDriveItemDao().save((DriveItemRow) row);
        } else if (row instanceof ChannelMetadataRow) {
            sessionFactory.getDaoFactory().getChannelMetadataDao().save((ChannelMetadataRow) row);
        } else {
            // The exception message is the fully qualified class name of the row that has no
            // matching DAO.
            throw CommonException.unsupported(row.getClass().getName());
        }
    }
    
    /**
     * The six steps run one after another in a fixed order: teams, channels, channel metadata,
     * tabs, chat messages, then drive items through the OneDrive utility. Each step only reports
     * unchanged blob files to the pipe provider and saves no rows.
     */
    @Override
    protected void processIncremental(TeamsSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        
        processIncrementalTeamRowBlobs(pointRow, sessionFactory);
        processIncrementalChannelRowBlobs(pointRow, sessionFactory);
        processIncrementalChannelMetadataRowBlobs(pointRow, sessionFactory);
        processIncrementalTabRowBlobs(pointRow, sessionFactory);
        processIncrementalChatMessageRowBlobs(pointRow, sessionFactory);
        OneDriveBackupCopyUtil.processIncrementalDriveItemRowBlobs(pointRow, sessionFactory);
        
    }
    
    /**
     * Reports the four team blobs (team, photo, application, tag) as unchanged for team rows read
     * through getRecursive.
     */
    private void processIncrementalTeamRowBlobs(PointRow pointRow, TeamsSessionFactory<?, ?> sessionFactory) {
        TeamRow teamRowFilter = new TeamRow();
        // The status column of the filter is set to a Condition built from Status.DELETE, and the
        // point-id column is set to the list of ids returned by getAllParentIds for this point.
        teamRowFilter.setColumnValue(TeamRow.STATUS_INDEX, Condition.create(Status.DELETE));
        teamRowFilter.setColumnValue(TeamRow.POINT_ID_INDEX,
                sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        // Only the id, point id and external id columns are requested, in pages of 1,000 rows; the
        // offset advances by 1,000 each pass until an empty page comes back.
        DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
                .setOutColumns(RowUtils.buildColumns(TeamRow.class, new int[]{TeamRow.ID_INDEX, TeamRow.POINT_ID_INDEX, TeamRow.EXTERNAL_ID_INDEX}))
                .setOffset(0).setLimit(1_000);
        List<TeamRow> teamRows;
        do {
            teamRows =
                    sessionFactory.getDaoFactory().getTeamDao().getRecursive(teamRowFilter, daoBuilder);
            daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());
            for (TeamRow teamRow : teamRows) {
                // Rows whose point id equals the current point are skipped, since prepareCopyData
                // already queues those rows with their blobs. Rows whose status equals DELETE are
                // skipped as well.
                if (Objects.equals(teamRow.getPointId(), pointRow.getId())
                        || Objects.equals(teamRow.getStatus(), Status.DELETE)) {
                    continue;
                }
                // The file for each team blob prefix is handed to fileNotChanged. The photo is
                // passed even when it does not exist on disk, because unlike prepareCopyData this
                // method does no existence check.
                sessionFactory.getPipeProvider().fileNotChanged(
                        TeamsUtil.getTeamBlobFile(sessionFactory, teamRow, pointRow, BlobPrefix.OFFICE365_TEAM));
                sessionFactory.getPipeProvider().fileNotChanged(
                        TeamsUtil.getTeamBlobFile(sessionFactory, teamRow, pointRow,
                                BlobPrefix.OFFICE365_TEAM_PHOTO));
                sessionFactory.getPipeProvider().fileNotChanged(
                        TeamsUtil.getTeamBlobFile(sessionFactory, teamRow, pointRow,
                                BlobPrefix.OFFICE365_TEAM_APPLICATION));
                sessionFactory.getPipeProvider().fileNotChanged(
                        TeamsUtil.getTeamBlobFile(sessionFactory, teamRow, pointRow,
                                BlobPrefix.OFFICE365_TEAM_TAG));
            }
        } while (!teamRows.isEmpty());
    }
    
    /**
     * Does the same for channel rows: one OFFICE365_TEAM_CHANNEL file per row that belongs to
     * another point.
     */
    private void processIncrementalChannelRowBlobs(PointRow pointRow, TeamsSessionFactory<?, ?> sessionFactory) {
        ChannelRow channelRowFilter = new ChannelRow();
        channelRowFilter.setColumnValue(ChannelRow.STATUS_INDEX, Condition.create(Status.DELETE));
        channelRowFilter.setColumnValue(ChannelRow.POINT_ID_INDEX,
                sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
                .setOutColumns(RowUtils.buildColumns(ChannelRow.class, new int[]{ChannelRow.ID_INDEX, ChannelRow.POINT_ID_INDEX, ChannelRow.EXTERNAL_ID_INDEX}))
                .setOffset(0).setLimit(1_000);
        List<ChannelRow> channelRows;
        do {
            channelRows = sessionFactory.getDaoFactory().getChannelDao()
                    .getRecursive(channelRowFilter, daoBuilder);
            daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());
            for (ChannelRow channelRow : channelRows) {
                // Only rows of the current point are skipped here; unlike the team method, there
                // is no status check in the loop.
                if (Objects.equals(channelRow.getPointId(), pointRow.getId())) {
                    continue;
                }
                sessionFactory.getPipeProvider()
                        .fileNotChanged(sessionFactory.getDaoFactory().getFileDao().getFile(
                                channelRow, pointRow, BlobPrefix.OFFICE365_TEAM_CHANNEL));
            }
        } while (!channelRows.isEmpty());
    }
    
    /**
     * Does the same for channel metadata rows and their OFFICE365_TEAM_CHAT_MESSAGE_PACK file.
     */
    private void processIncrementalChannelMetadataRowBlobs(PointRow pointRow,
            TeamsSessionFactory<?, ?> sessionFactory) {
        ChannelMetadataRow channelMetadataRowFilter = new ChannelMetadataRow();
        channelMetadataRowFilter.setColumnValue(ChannelMetadataRow.STATUS_INDEX, Condition.create(Status.DELETE));
        channelMetadataRowFilter.setColumnValue(ChannelMetadataRow.POINT_ID_INDEX,
                sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        // Unlike the other incremental methods, this query requests only the id and point-id
        // columns, without an external id.
        DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
                .setOutColumns(RowUtils.buildColumns(ChannelMetadataRow.class, new int[]{ChannelMetadataRow.ID_INDEX, ChannelMetadataRow.POINT_ID_INDEX}))
                .setOffset(0).setLimit(1_000);
        List<ChannelMetadataRow> channelMetadataRows;
        do {
            channelMetadataRows = sessionFactory.getDaoFactory().getChannelMetadataDao()
                    .getRecursive(channelMetadataRowFilter, daoBuilder);
            daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());
            for (ChannelMetadataRow channelMetadataRow : channelMetadataRows) {
                if (Objects.equals(channelMetadataRow.getPointId(), pointRow.getId())) {
                    continue;
                }
                // Missing pack files are not swapped for EMPTY_FILE here, unlike in
                // prepareCopyData; the file DAO result is passed on as is.
                sessionFactory.getPipeProvider()
                        .fileNotChanged(sessionFactory.getDaoFactory().getFileDao().getFile(
                                channelMetadataRow, pointRow,
                                BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK));
            }
        } while (!channelMetadataRows.isEmpty());
    }
    
    /**
     * Does the same for tab rows, reporting one OFFICE365_TEAM_CHANNEL_TAB file per row from
     * another point.
     */
    private void processIncrementalTabRowBlobs(PointRow pointRow, TeamsSessionFactory<?, ?> sessionFactory) {
        TabRow tabRowFilter = new TabRow();
        tabRowFilter.setColumnValue(TabRow.STATUS_INDEX, Condition.create(Status.DELETE));
        tabRowFilter.setColumnValue(TabRow.POINT_ID_INDEX,
                sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
                .setOutColumns(RowUtils.buildColumns(TabRow.class, new int[]{TabRow.ID_INDEX, TabRow.POINT_ID_INDEX, TabRow.EXTERNAL_ID_INDEX}))
                .setOffset(0).setLimit(1_000);
        List<TabRow> tabRows;
        do {
            tabRows =
                    sessionFactory.getDaoFactory().getTabDao().getRecursive(tabRowFilter, daoBuilder);
            daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());
            for (TabRow tabRow : tabRows) {
                if (Objects.equals(tabRow.getPointId(), pointRow.getId())) {
                    continue;
                }
                sessionFactory.getPipeProvider().fileNotChanged(sessionFactory.getDaoFactory().getFileDao().getFile(
                        tabRow, pointRow, BlobPrefix.OFFICE365_TEAM_CHANNEL_TAB));
            }
        } while (!tabRows.isEmpty());
    }
    
    /**
     * Does the same for chat message rows, reporting one OFFICE365_TEAM_CHAT_MESSAGE file per row
     * from another point.
     */
    private void processIncrementalChatMessageRowBlobs(PointRow pointRow,
            TeamsSessionFactory<?, ?> sessionFactory) {
        ChatMessageRow chatMessageRowFilter = new ChatMessageRow();
        chatMessageRowFilter.setColumnValue(ChatMessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
        chatMessageRowFilter.setColumnValue(ChatMessageRow.POINT_ID_INDEX,
                sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        // Same paging as the other incremental methods: 1,000 rows per query, so 2,500 matching
        // rows take queries at offsets 0, 1000, 2000 and 3000, and the last one returns empty.
        DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
                .setOutColumns(RowUtils.buildColumns(ChatMessageRow.class, new int[]{ChatMessageRow.ID_INDEX, ChatMessageRow.POINT_ID_INDEX, ChatMessageRow.EXTERNAL_ID_INDEX}))
                .setOffset(0).setLimit(1_000);
        List<ChatMessageRow> chatMessageRows;
        do {
            chatMessageRows = sessionFactory.getDaoFactory().getChatMessageDao()
                    .getRecursive(chatMessageRowFilter, daoBuilder);
            daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());
            for (ChatMessageRow chatMessageRow : chatMessageRows) {
                if (Objects.equals(chatMessageRow.getPointId(), pointRow.getId())) {
                    continue;
                }
                sessionFactory.getPipeProvider().fileNotChanged(sessionFactory.getDaoFactory().getFileDao().getFile(
                        chatMessageRow, pointRow, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE));
            }
        } while (!chatMessageRows.isEmpty());
    }
}
