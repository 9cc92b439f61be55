/*
 * Runs a search inside one backed-up team at one recovery point and returns the matching channels,
 * tabs, chat messages and drive items as a single Office365 response. voidHandle reads the search
 * request and source savepoint from the session factory and loads the team and point rows. It then
 * uses the last segment of the folder path to choose which helpers run, and each helper appends
 * items to one of two shared protobuf builders. Those builders are attached to the session status
 * only after every chosen search has finished.
 */
package com.company.office365.teams.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol.ExchangeSearch;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public class SearchHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {

    @Override
    protected void voidHandle() {
        ExchangeSearch search = ProtobufUtil.getSearch(getSessionFactory());

        // The team vid arrives in the mailbox field of the request, and RowUtils.getVidId reduces
        // it to the row id that the team DAO looks up.
        String teamVid = search.getMailbox();
        String folderId = search.getFolder();
        BackupProtocol.RecoveryPoint savepoint = ProtobufUtil.getSourceSavepoint(getSessionFactory());
        String directorSavepointId = savepoint.getId();

        // The savepoint id selects the point row, and that row scopes every later channel, tab,
        // message and drive-item query to this recovery point.
        PointRow pointRow = getSessionFactory().getDaoFactory().getPointDao().get(directorSavepointId);
        // Both builders start empty and are always attached at the end, so a search that matches
        // nothing, or a folder prefix no branch handles, still yields a response with empty team
        // and OneDrive info.
        JavaProtocol.Office365Info.OneDriveInfo.Builder oneDriveBuilder = JavaProtocol.Office365Info.OneDriveInfo.newBuilder();
        JavaProtocol.Office365Info.TeamInfo.Builder teamBuilder = JavaProtocol.Office365Info.TeamInfo.newBuilder();

        String teamId = RowUtils.getVidId(teamVid);
        TeamRow teamRow = getSessionFactory().getDaoFactory().getTeamDao().get(teamId);

        // With no folder the search stays at team level, and only channel display names are
        // matched.
        if (StringUtils.isEmpty(folderId)) {
            searchChannels(search, teamBuilder, pointRow, teamRow);
        } else {
            // The folder is a slash-separated path of vids, and only its last segment sets the
            // scope; with no slash, lastIndexOf gives -1, so substring(0) keeps the whole string.
            String itemId = folderId.substring(folderId.lastIndexOf("/") + 1);

            String id = RowUtils.getVidId(itemId);
            String prefix = RowUtils.getVidPrefix(itemId);

            // For a channel segment, messages and tabs are searched first and files after. A
            // primary channel's files come from the team drive root listing. A standard channel's
            // files are searched only when it has an external drive item id, which is resolved to
            // the backed-up drive item row at this point, and that row's id becomes the root of
            // the search.
            if (Objects.equals(prefix, "Office365TeamChannels")) {
                ChannelRow channelRow = getSessionFactory().getDaoFactory().getChannelDao().get(id);

                searchMessages(search, teamBuilder, pointRow, teamRow, channelRow);
                searchTabs(search, teamBuilder, pointRow, teamRow, channelRow);

                if (channelRow.getIsPrimaryChannel()) {
                    searchDriveItemsForPrimaryChannel(search, oneDriveBuilder, pointRow, teamRow, channelRow);
                } else {
                    if (channelRow.getExternalDriveItemId() != null) {
                        DriveItemRow driveItemRow = getSessionFactory().getDaoFactory().getDriveItemDao()
                                .getByExternalDriveItemId(pointRow, channelRow.getExternalDriveItemId());

                        searchDriveItems(search, oneDriveBuilder, teamRow, channelRow, driveItemRow.getId());
                    }
                }
            }

            // Search messages
            if (Objects.equals(prefix, "OutlookFolders") &&
                    id.startsWith("fake_team_messages_folder_id_")) {
                // searchMessages builds these ids as the fixed prefix plus the channel id, so
                // cutting off the prefix length gives the channel id back.
                String channelId = id.substring("fake_team_messages_folder_id_".length());
                ChannelRow channelRow = getSessionFactory().getDaoFactory().getChannelDao().get(channelId);

                searchMessages(search, teamBuilder, pointRow, teamRow, channelRow);
            }

            // Search tabs
            if (Objects.equals(prefix, "OutlookFolders") &&
                    id.startsWith("fake_team_tabs_folder_id_")) {
                // Same parsing as the messages branch, applied to the id form that searchTabs
                // builds.
                String channelId = id.substring("fake_team_tabs_folder_id_".length());
                ChannelRow channelRow = getSessionFactory().getDaoFactory().getChannelDao().get(channelId);

                searchTabs(search, teamBuilder, pointRow, teamRow, channelRow);
            }

            // Search drive items for the primary channel
            if (Objects.equals(prefix, "Office365Drives")) {
                // A drive segment is not a channel vid, so the channel is found by scanning the
                // whole path; getChannelRow returns null if no channel segment is present.
                searchDriveItemsForPrimaryChannel(search, oneDriveBuilder, pointRow, teamRow, getChannelRow(folderId));

            }

            // Search drive items for standard channel
            if (Objects.equals(prefix, "Office365DriveItems")) {
                // Here the last segment is a drive item vid, and its id becomes the root of the
                // subtree search.
                searchDriveItems(search, oneDriveBuilder, teamRow, getChannelRow(folderId), id);
            }
        }

        // Both builders are attached in one call, so items from every branch that ran share a
        // single response.
        getSessionFactory().getStatus().setJava(PrimaryProtocol.Status.JavaResponse.newBuilder().setOffice365(
                JavaProtocol.Office365Info.newBuilder()
                        .setOnedriveInfo(oneDriveBuilder)
                        .setTeamInfo(teamBuilder)));
    }

    /**
     * Scans the segments left to right and loads the first one that starts with the channel
     * prefix, stopping there. It returns null when none matches. The empty first segment produced
     * by a leading slash never matches.
     */
    private ChannelRow getChannelRow(String folderId) {
        ChannelRow channelRow = null;

        String[] paths = folderId.split("/");

        for (String itemId: paths) {
            if (itemId.startsWith("Office365TeamChannels")) {
                String channelId = RowUtils.getVidId(itemId);
                channelRow = getSessionFactory().getDaoFactory().getChannelDao().get(channelId);

                break;
            }
        }

        return channelRow;
    }

    /**
     * Runs one DAO query per filter pattern, matching DisplayName among the team's channels at
     * this point. Results are appended without de-duplication, so a channel that matches two
     * patterns is added twice. Each id is a slash followed by the team vid joined with the channel
     * vid.
     */
    private void searchChannels(ExchangeSearch search,
                                JavaProtocol.Office365Info.TeamInfo.Builder builder,
                                PointRow pointRow,
                                TeamRow teamRow) {

        for (ExchangeSearch.StringFilter filter : search.getMessagesList()) {
            List<ChannelRow> channelRows = getSessionFactory().getDaoFactory().getChannelDao().
                    search(
                            pointRow,
                            "TeamId",
                            teamRow.getId(),
                            "DisplayName",
                            filter.getPattern()
                    );

            for (ChannelRow channelRow : channelRows) {
                JavaProtocol.BaseItem.Builder item = TeamsUtil.channelRowToProtobufBuilder(channelRow);

                item.setId("/" + StringUtils.joinPath(new String[]{teamRow.toVid(), channelRow.toVid()}));

                builder.addChannel(item);
            }
        }
    }

    /**
     * Runs one text search per pattern over the tabs of this channel. Each tab id is the path
     * team, channel, synthetic tabs folder, tab. The folder is an unsaved FolderRow whose id has
     * the same prefix-plus-channel-id form that voidHandle parses back.
     */
    private void searchTabs(ExchangeSearch search,
                            JavaProtocol.Office365Info.TeamInfo.Builder builder,
                            PointRow pointRow,
                            TeamRow teamRow,
                            ChannelRow channelRow) {

        for (ExchangeSearch.StringFilter filter : search.getMessagesList()) {
            List<TabRow> tabRows = getSessionFactory().getDaoFactory().getTabDao().
                    searchBySearchText(pointRow, "ChannelId", channelRow.getId(), filter.getPattern());

            FolderRow fakeTabsRow = new FolderRow();
            fakeTabsRow.setId("fake_team_tabs_folder_id_" + channelRow.getId());

            for (TabRow tabRow : tabRows) {
                JavaProtocol.Office365Info.ChannelTabItem.Builder item = TeamsUtil.tabRowToProtobufBuilder(tabRow);

                item.setId("/" +
                        StringUtils.joinPath(new String[]{teamRow.toVid(), channelRow.toVid(), fakeTabsRow.toVid(), tabRow.toVid()}));

                builder.addTab(item);
            }
        }
    }

    /**
     * Works like searchTabs over chat messages, but leaves building the full id to TeamsUtil,
     * which also receives the session factory and point row.
     */
    private void searchMessages(ExchangeSearch search,
                                JavaProtocol.Office365Info.TeamInfo.Builder builder,
                                PointRow pointRow,
                                TeamRow teamRow,
                                ChannelRow channelRow) {

        for (ExchangeSearch.StringFilter filter : search.getMessagesList()) {
            List<ChatMessageRow> chatMessageRows = getSessionFactory().getDaoFactory().getChatMessageDao().
                    searchBySearchText(pointRow, "ChannelId", channelRow.getId(), filter.getPattern());

            FolderRow fakePostsRow = new FolderRow();
            fakePostsRow.setId("fake_team_messages_folder_id_" + channelRow.getId());

            for (ChatMessageRow chatMessageRow : chatMessageRows) {
                JavaProtocol.Office365Info.ChatMessageItem.Builder item = TeamsUtil.chatMessageRowToProtobufBuilder(chatMessageRow);

                item.setId(TeamsUtil.getFullChatMessagePathVid(
                        getSessionFactory(),
                        pointRow,
                        teamRow,
                        channelRow,
                        fakePostsRow,
                        chatMessageRow
                ));

                builder.addMessage(item);
            }
        }
    }

    /**
     * Lists the root items of the team drive and matches each name as a case-insensitive substring
     * against every pattern; for example, "Report.docx" matches the pattern "rep". A root item is
     * added once for each pattern it matches, and its subtree is then searched through
     * searchDriveItems.
     */
    private void searchDriveItemsForPrimaryChannel(ExchangeSearch search,
                                                   JavaProtocol.Office365Info.OneDriveInfo.Builder oneDriveBuilder,
                                                   PointRow pointRow,
                                                   TeamRow teamRow,
                                                   ChannelRow channelRow) {
        // A team without a drive id has no files to search, so nothing is added.
        if (teamRow.getDriveId() == null) {
            return;
        }

        List<DriveItemRow> rootDriveItems = TeamsUtil.getPrimaryChannelDriveItems(
                getSessionFactory(),
                pointRow,
                teamRow.getId(),
                teamRow.getDriveId()
        );

        // The drive row is loaded once here and reused to build the id of every root item.
        DriveRow teamDriveRow = getSessionFactory().getDaoFactory().getDriveDao().get(teamRow.getDriveId());

        for (DriveItemRow driveItemRow : rootDriveItems) {
            for (ExchangeSearch.StringFilter stringFilter : search.getMessagesList()) {
                if (driveItemRow.getName().toLowerCase().contains(stringFilter.getPattern().toLowerCase())) {
                    JavaProtocol.Office365Info.DriveItem.Builder item = OneDriveUtil.driveItemToProtobuf(driveItemRow);

                    item.setId(TeamsUtil.getFullTeamDriveItemPathVid(getSessionFactory(), teamRow, channelRow, teamDriveRow, driveItemRow));
                    item.setPath(OneDriveUtil.getFullDriveItemPath(getSessionFactory(), driveItemRow));

                    oneDriveBuilder.addDrive(item);
                }
            }

            // This runs for every root item, matched or not, so files under a folder whose name
            // does not match can still be found.
            searchDriveItems(search, oneDriveBuilder, teamRow, channelRow, driveItemRow.getId());
        }
    }

    /**
     * Passes all patterns, the drive id, the root item id and the search limit to OneDriveUtil,
     * which returns the matching rows as a set. The limit goes to each call separately, and the
     * primary-channel path makes one call per root item.
     */
    private void searchDriveItems(ExchangeSearch search,
                                  JavaProtocol.Office365Info.OneDriveInfo.Builder oneDriveBuilder,
                                  TeamRow teamRow,
                                  ChannelRow channelRow,
                                  String driveItemId) {
        // Checked here as well, because voidHandle calls this directly for standard channels and
        // drive-item segments.
        if (teamRow.getDriveId() == null) {
            return;
        }

        // The drive row is reloaded on every call, including each per-root-item call from the
        // primary-channel path.
        DriveRow teamDriveRow = getSessionFactory().getDaoFactory().getDriveDao().get(teamRow.getDriveId());

        Set<DriveItemRow> driveItemRows = OneDriveUtil.getDriveItemRows(
                getSessionFactory(),
                search.getMessagesList(),
                teamRow.getDriveId(),
                driveItemId,
                search.getLimit()
        );

        for (DriveItemRow driveItemRow : driveItemRows) {
            JavaProtocol.Office365Info.DriveItem.Builder item = OneDriveUtil.driveItemToProtobuf(driveItemRow);

            // Ids are built from team, channel, drive and item so the client can address the item
            // by the same path shape it browses with, while the path field holds the item's drive
            // path.
            item.setId(TeamsUtil.getFullTeamDriveItemPathVid(getSessionFactory(), teamRow, channelRow, teamDriveRow, driveItemRow));
            item.setPath(OneDriveUtil.getFullDriveItemPath(getSessionFactory(), driveItemRow));

            oneDriveBuilder.addDrive(item);
        }
    }
}
