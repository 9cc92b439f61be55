/*
 * Answers a list request for backed-up team content at the source recovery point. voidHandle
 * resolves the team from the request's mailbox field and takes the last segment of the folder
 * path. It dispatches on that segment's vid prefix to one private lister: the team's channels, a
 * channel's folder entries, chat messages or replies, tabs, or drive content through the onedrive
 * ListHandler. Each lister writes its answer into the session status as a Java response, and the
 * message lister also sets the OLR total. Row queries share one filter shape: the ids of all
 * parent points of the source point plus a status condition built from Status.DELETE.
 */
package com.company.office365.teams.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.List;
import java.util.Objects;

public class ListHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {

    @Override
    protected void voidHandle() {
        // Every branch below filters by this point, either directly or through its parent ids.
        final PointRow pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        final OlrProtocol.ExchangeList exchangeList = ProtobufUtil.getExchangeList(getSessionFactory());

        String teamId = exchangeList.getMailbox();
        String itemPath = exchangeList.getFolder();

        // A leading slash is dropped so that the end-of-path check and the last-segment split see
        // the bare path, e.g. "/T/C" becomes "T/C".
        if (itemPath.startsWith("/")) {
            itemPath = itemPath.substring(1);
        }

        // The check uses the team value while it is still in vid form, before it is reduced below.
        // A path that ends with it, such as folder "/V" with mailbox "V", addresses the team
        // itself and leads to the channel list.
        if (itemPath.endsWith(teamId)) {
            itemPath = null;
        }

        // The mailbox value is validated against TeamRow as a vid and then reduced to its id for
        // the DAO lookup.
        RowUtils.validVid(TeamRow.class, teamId);
        teamId = RowUtils.getVidId(teamId);

        TeamRow teamRow = getSessionFactory().getDaoFactory().getTeamDao().get(teamId);

        if (Objects.isNull(teamRow)) {
            throw CommonException.build("Invalid team id \"%s\"", teamId);
        }

        if (StringUtils.isEmpty(itemPath)) {
            listTeamChannels(pointRow, teamRow.getId());
            return;
        }

        // Only the last segment decides the branch, so "T/C/X" yields "X". A path without a slash
        // is kept whole, because lastIndexOf returns -1 and the substring starts at 0.
        itemPath = itemPath.substring(itemPath.lastIndexOf("/") + 1);

        String prefix = RowUtils.getVidPrefix(itemPath);
        String itemId = RowUtils.getVidId(itemPath);

        if (Objects.equals("Office365TeamChannels", prefix)) {
            listChannelItems(pointRow, teamRow, itemId);
            return;
        }

        // These markers are the ids that listChannelItems gives its fake "Posts" and "Other"
        // folders, so the channel id is the text after the marker. A null reply id asks for
        // top-level posts.
        if (Objects.equals("OutlookFolders", prefix) && itemId.startsWith("fake_team_messages_folder_id_")) {

            String channelId = itemId.substring("fake_team_messages_folder_id_".length());

            listChatMessages(exchangeList, pointRow, channelId, null);
            return;
        }

        if (Objects.equals("Office365ChatMessages", prefix)) {

            // A message id lists that message's replies: the channel comes from the parent row,
            // and the reply filter uses the parent's external id.
            ChatMessageRow parentMessageRow = getSessionFactory().getDaoFactory().getChatMessageDao().get(itemId);
            if (Objects.isNull(parentMessageRow)) {
                throw CommonException.build("Invalid chat message id \"%s\"", itemId);
            }

            listChatMessages(exchangeList, pointRow, parentMessageRow.getChannelId(), parentMessageRow.getExternalId());
            return;
        }

        if (Objects.equals("OutlookFolders", prefix) && itemId.startsWith("fake_team_tabs_folder_id_")) {

            String channelId = itemId.substring("fake_team_tabs_folder_id_".length());

            listChannelTabs(pointRow, channelId);
            return;
        }

        // The two drive branches have no return, but one prefix cannot equal both literals, so at
        // most one of them runs. A prefix matching no branch leaves the status unset. A drive vid
        // is what getChannelFileFolderId hands out for the primary channel's Files entry.
        if (Objects.equals("Office365Drives", prefix)) {
            listPrimaryChannelDriveItems(exchangeList, pointRow, teamRow.getId(), itemId);
        }

        // A drive-item vid is what getChannelFileFolderId hands out for a non-primary channel's
        // Files entry.
        if (Objects.equals("Office365DriveItems", prefix)) {
            listChannelDriveItems(exchangeList, pointRow, teamRow, itemId);
        }
    }

    private void listTeamChannels(final PointRow pointRow, final String teamId) {
        final JavaProtocol.Office365Info.TeamInfo.Builder teamInfoBuilder = JavaProtocol.Office365Info.TeamInfo.newBuilder();
        final ChannelRow channelFilter = new ChannelRow();
        // The criteria here get no limit or offset, unlike listChatMessages, so the channel
        // listing is not paged by the request's start and limit.
        channelFilter.setColumnValue(ChannelRow.POINT_ID_INDEX, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        channelFilter.setColumnValue(ChannelRow.STATUS_INDEX, Condition.create(Status.DELETE));
        channelFilter.setTeamId(teamId);
        List<ChannelRow> channelRows = getSessionFactory().getDaoFactory().getChannelDao().getRecursive(channelFilter, DaoCriteria.newBuilder());
        for (final ChannelRow channelRow : channelRows) {
            teamInfoBuilder.addChannel(TeamsUtil.channelRowToProtobufBuilder(channelRow));
        }
        getSessionFactory().getStatus().setJava(PrimaryProtocol.Status.JavaResponse.newBuilder().setOffice365(JavaProtocol.Office365Info.newBuilder().setTeamInfo(teamInfoBuilder)));
    }

    /**
     * Always yields "Posts" and "Other" entries and, between them, a "Files" entry when the
     * channel has a file folder. The two fixed entries are built on the fly and carry marker ids
     * that voidHandle recognises on the next request.
     */
    private void listChannelItems(final PointRow pointRow, final TeamRow teamRow, final String channelId) {
        final JavaProtocol.Office365Info.TeamInfo.Builder teamInfoBuilder = JavaProtocol.Office365Info.TeamInfo.newBuilder();

        //fake "Posts" messages folder
        FolderRow fakePostsRow = new FolderRow();
        fakePostsRow.setDisplayName("Posts");
        fakePostsRow.setId("fake_team_messages_folder_id_" + channelId);
        teamInfoBuilder.addChannelFolder(JavaProtocol.BaseItem.newBuilder()
                .setId(fakePostsRow.toVid())
                .setName(fakePostsRow.getDisplayName()));

        //channel folder 'Files'
        String channelFolderId = getChannelFileFolderId(pointRow, teamRow, channelId);
        if (channelFolderId != null) { //only certain channels have folder 'Files'
            teamInfoBuilder.addChannelFolder(JavaProtocol.BaseItem.newBuilder()
                    .setId(channelFolderId)
                    .setName("Files")
                    .setFlags(JavaProtocolExtender.getDriveFlag())); //set DRIVE flag
        }

        //fake rows for channel tabs
        FolderRow fakeOtherRow = new FolderRow();
        fakeOtherRow.setDisplayName("Other");
        fakeOtherRow.setId("fake_team_tabs_folder_id_" + channelId);
        teamInfoBuilder.addChannelFolder(JavaProtocol.BaseItem.newBuilder()
                .setId(fakeOtherRow.toVid())
                .setName(fakeOtherRow.getDisplayName()));

        getSessionFactory().getStatus().setJava(PrimaryProtocol.Status.JavaResponse.newBuilder().setOffice365(JavaProtocol.Office365Info.newBuilder().setTeamInfo(teamInfoBuilder)));
    }

    private void listChatMessages(final OlrProtocol.ExchangeList exchangeList, final PointRow pointRow, final String channelId, final String replyToMessageEid) {
        // Start and limit from the request page the message rows, e.g. start 20 and limit 10
        // return rows 21 to 30 of the filter's result.
        final long limit = exchangeList.getLimit();
        final long start = exchangeList.getStart();
        final DaoCriteria.Builder daoCriteria = DaoCriteria.Builder.newBuilder().setLimit(limit).setOffset(start);

        final ChatMessageRow messageFilter = new ChatMessageRow();
        messageFilter.setColumnValue(ChatMessageRow.POINT_ID_INDEX, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        messageFilter.setColumnValue(ChatMessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
        messageFilter.setChannelId(channelId);
        // Row.NULL_VALUE is used when no parent id is given, so the reply-to column is matched
        // against a null marker and top-level posts are listed rather than replies.
        messageFilter.setColumnValue(ChatMessageRow.REPLY_TO_EXTERNAL_ID_INDEX, (replyToMessageEid != null) ? replyToMessageEid : Row.NULL_VALUE);

        final List<ChatMessageRow> chatMessageRows = getSessionFactory().getDaoFactory().getChatMessageDao().getRecursive(messageFilter, daoCriteria);

        // Blobs are prepared for just the current page of rows, before the rows are converted to
        // protobuf.
        RepositoryUtil.prepareBlobsForRows(getSessionFactory(), chatMessageRows, pointRow, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);

        final JavaProtocol.Office365Info.TeamInfo.Builder teamInfoBuilder = JavaProtocol.Office365Info.TeamInfo.newBuilder();
        for (final ChatMessageRow chatMessageRow : chatMessageRows) {
            teamInfoBuilder.addMessage(TeamsUtil.chatMessageRowToProtobufBuilder(chatMessageRow));
        }

        // The total reuses the same filter without the paging criteria, so the client gets the
        // full count alongside one page.
        final long count = getSessionFactory().getDaoFactory().getChatMessageDao().getRecursiveCount(messageFilter);
        getSessionFactory()
                .getStatus()
                .setOlr(PrimaryProtocol.Status.OlrResults.newBuilder().setTotal(count))
                .setJava(PrimaryProtocol.Status.JavaResponse.newBuilder().setOffice365(JavaProtocol.Office365Info.newBuilder().setTeamInfo(teamInfoBuilder)));
    }

    /**
     * Tabs of one channel use the same point and status filter as channels, with no paging from
     * the request.
     */
    private void listChannelTabs(final PointRow pointRow, final String channelId) {
        final TabRow tabFilter = new TabRow();
        tabFilter.setColumnValue(TabRow.POINT_ID_INDEX, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        tabFilter.setColumnValue(TabRow.STATUS_INDEX, Condition.create(Status.DELETE));
        tabFilter.setChannelId(channelId);

        final List<TabRow> tabRows = getSessionFactory().getDaoFactory().getTabDao().getRecursive(tabFilter, DaoCriteria.newBuilder());

        final JavaProtocol.Office365Info.TeamInfo.Builder teamInfoBuilder = JavaProtocol.Office365Info.TeamInfo.newBuilder();
        for (final TabRow tabRow : tabRows) {
            teamInfoBuilder.addTab(TeamsUtil.tabRowToProtobufBuilder(tabRow));
        }

        getSessionFactory().getStatus().setJava(PrimaryProtocol.Status.JavaResponse.newBuilder().setOffice365(JavaProtocol.Office365Info.newBuilder().setTeamInfo(teamInfoBuilder)));
    }

    private void listPrimaryChannelDriveItems(final OlrProtocol.ExchangeList exchangeList, final PointRow pointRow, final String teamId, final String driveId) {
        // The ids of drive items that belong to the team's non-primary channels go to the shared
        // onedrive listing as its last argument, alongside a null item id. The drive id comes from
        // the request path, not from teamRow.
        List<String> otherChannelDriveItemIds = TeamsUtil.getNotPrimaryChannelDriveItemIds(getSessionFactory(), pointRow, teamId);
        getSessionFactory().getStatus().setJava(PrimaryProtocol.Status.JavaResponse.newBuilder().setOffice365(JavaProtocol.Office365Info.newBuilder()
                .setOnedriveInfo(com.company.office365.onedrive.handler.ListHandler.getResult(getSessionFactory(), driveId, pointRow, exchangeList, null, otherChannelDriveItemIds))));
    }

    private void listChannelDriveItems(final OlrProtocol.ExchangeList exchangeList, final PointRow pointRow, final TeamRow teamRow, final String driveItemId) {
        // The item must exist even when the team has no drive; in that case the answer is an empty
        // OneDriveInfo rather than an error.
        final DriveItemRow driveItemRow = getSessionFactory().getDaoFactory().getDriveItemDao().get(driveItemId);
        JavaProtocol.Office365Info.OneDriveInfo.Builder oneDriveInfo;

        if (Objects.isNull(driveItemRow)) {
            throw CommonException.build("Invalid drive item id \"%s\"", driveItemId);
        }

        if (teamRow.getDriveId() != null) {
            oneDriveInfo = com.company.office365.onedrive.handler.ListHandler.getResult(getSessionFactory(), teamRow.getDriveId(), pointRow, exchangeList, driveItemId);
        } else {
            oneDriveInfo = JavaProtocol.Office365Info.OneDriveInfo.newBuilder();
        }

        getSessionFactory().getStatus().setJava(PrimaryProtocol.Status.JavaResponse.newBuilder().setOffice365(JavaProtocol.Office365Info.newBuilder()
                .setOnedriveInfo(oneDriveInfo)));
    }

    private String getChannelFileFolderId(final PointRow pointRow, final TeamRow teamRow, final String channelId) {
        if (teamRow.getDriveId() == null) { //no drive for team => no channel folders
            return null;
        }

        final ChannelRow channelFilter = new ChannelRow();
        channelFilter.setId(channelId);
        // The lookup uses a filter row with only the id set. A missing channel is an error here,
        // while a missing drive item below only leaves the result null.
        final ChannelRow channelRow = getSessionFactory().getDaoFactory().getChannelDao().get(channelFilter);
        if (Objects.isNull(channelRow)) {
            throw CommonException.build("Invalid channel id \"%s\"", channelId);
        }
        final DriveRow teamDrive = getSessionFactory().getDaoFactory().getDriveDao().get(teamRow.getDriveId());

        String channelFolderVid = null;
        // The primary channel's Files entry points at the team drive. Other channels point at the
        // drive item matched at this point by their external drive item id, and channels without
        // one get null.
        if (channelRow.getIsPrimaryChannel()) {
            channelFolderVid = teamDrive.toVid();
        } else if (channelRow.getExternalDriveItemId() != null) {
            DriveItemRow driveItemRow = getSessionFactory().getDaoFactory().getDriveItemDao().getByExternalDriveItemId(pointRow, channelRow.getExternalDriveItemId());
            channelFolderVid = Objects.isNull(driveItemRow) ? null : driveItemRow.toVid();
        }

        // A leading slash is removed so the id matches the form voidHandle works with after
        // stripping its own slash, e.g. "/X" becomes "X".
        if (channelFolderVid != null && channelFolderVid.startsWith("/")) {
            channelFolderVid = channelFolderVid.substring("/".length());
        }

        return channelFolderVid;
    }
}
