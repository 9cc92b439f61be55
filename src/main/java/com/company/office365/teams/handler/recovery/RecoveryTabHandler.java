/*
 * Recovers a tab by reading the saved Tab from the source savepoint and creating it through the
 * tab gate, unless the target channel already has a tab of the same name and app. A file tab's
 * URLs are repointed with findFile, which either delegates to a child handler or looks the file up
 * in the channel folder. installApp makes sure the app is in the team before the tab is created.
 */
package com.company.office365.teams.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.data.BodyFormat;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.handler.recovery.RecoveryDriveItemHandler;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.InstalledApp;
import com.company.office365.teams.gate.model.Tab;
import com.company.office365.teams.gate.model.TeamsTabConfiguration;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

/**
 * Restores one backed-up tab into the target channel: the tab's app is installed in the target
 * team when it is missing, and a tab on a file points at that file in the target channel's folder.
 */
public class RecoveryTabHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {

    private final String targetTeamEid;
    private final String targetChannelEid;
    private final TabRow tabRow;
    private final boolean lastItem;
    /**
     * Handed on to RecoveryFileAttachmentHandler when lastItem is set.
     */
    private final BlockingQueue<RecoveryDriveItemHandler> recoveryQueue;

    /**
     * @param lastItem true when the tab is the one object of the recovery: the file of a file tab is
     *                 then found or restored with it. In a channel or team recovery the channel's
     *                 files are restored apart, and the tab only finds its file.
     */
    public RecoveryTabHandler(String targetTeamEid, String targetChannelEid, TabRow tabRow, boolean lastItem,
                              BlockingQueue<RecoveryDriveItemHandler> recoveryQueue) {
        this.targetTeamEid = targetTeamEid;
        this.targetChannelEid = targetChannelEid;
        this.tabRow = tabRow;
        this.lastItem = lastItem;
        this.recoveryQueue = recoveryQueue;
    }

    @Override
    protected void voidHandle() {
        PointRow pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        Tab savedTab = getSessionFactory().getDaoFactory().getFileDao().read(tabRow, pointRow, Tab.class,
                SessionUtil.isV3(getSessionFactory(), pointRow), BlobPrefix.OFFICE365_TEAM_CHANNEL_TAB);
        String appId = savedTab.getTeamsApp().getId();
        // The name is cut to the tab name limit, with an empty default, so that the duplicate
        // check and the new tab use the same name.
        String name = StringUtils.correctValue(savedTab.getDisplayName(), "", TeamsUtil.MAX_TEAM_CHANNEL_TAB_LENGTH);
        String tabsPath = String.join("/", "teams", targetTeamEid, "channels", targetChannelEid, "tabs");
        // teamsApp is expanded because the duplicate check compares app ids.
        List<Tab> targetTabs = getSessionFactory().getGateFactory().getTabGate()
                .list(Office365Util.createCriteriaV1(tabsPath).setParam("$expand", "teamsApp"));
        // An existing tab with this name and app ends the recovery with no counters changed.
        if (targetTabs.stream().anyMatch(tab -> Objects.equals(tab.getDisplayName(), name)
                && Objects.equals(tab.getTeamsApp().getId(), appId))) {
            getSessionFactory().info("Tab \"{}\" exists in the target channel", name);
            return;
        }

        TeamsTabConfiguration configuration = savedTab.getConfiguration();
        if (TeamsUtil.isTabWithFileContent(savedTab)) {
            DriveItem file = findFile(configuration.getContentUrl());
            // Both URLs take the target file's web URL; when no file is found, the saved
            // configuration is kept and the tab is still created.
            if (file != null) {
                configuration.setContentUrl(file.getWebUrl()).setWebsiteUrl(file.getWebUrl());
            } else {
                getSessionFactory().warn("No file for tab \"{}\" in the target channel", name);
            }
        }
        // Runs before create, because the new tab binds by id to an app in the target team.
        installApp(appId);

        Tab tab = new Tab().setDisplayName(name).setConfiguration(configuration)
                .setTeamAppBind(TeamsUtil.generateV1TeamAppBindUrl(appId));
        // The create call gets a one-minute read timeout.
        getSessionFactory().getGateFactory().getTabGate().create(Office365Util.createCriteriaV1(tabsPath)
                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE).setBody(tab, BodyFormat.OBJECT));
        // The processed and saved counts grow only when a tab is created.
        getSessionFactory().getDetailedTabs().getProcessedCount().incrementAndGet();
        getSessionFactory().getDetailedTabs().getSavedCount().incrementAndGet();
        getSessionFactory().info("Restored tab \"{}\"", name);
    }

    private DriveItem findFile(String contentUrl) {
        DriveItem folder = TeamsUtil.getChannelsFolder(getSessionFactory(), targetTeamEid, targetChannelEid);
        String path = TeamsUtil.getAttachmentPath(contentUrl);
        // With no channel folder or no attachment path, there is no file to point at.
        if (folder == null || path == null) {
            return null;
        }
        String driveEid = folder.getParentReference().getDriveId();
        // When the tab is the recovery's only object, the child handler finds or restores the file
        // itself.
        if (lastItem) {
            return handleChild(new RecoveryFileAttachmentHandler(contentUrl, driveEid, folder.getId(), recoveryQueue));
        }
        try {
            // Otherwise the file is looked up by path under the folder, without the path's first
            // segment: a path "General/report.docx" gives
            // drives/{drive}/items/{folder}:/report.docx:.
            return getSessionFactory().getGateFactory().getDriveItemGate().get(Office365Util.createCriteriaV1(
                    String.join("/", "drives", driveEid, "items", folder.getId() + ":",
                            path.substring(path.indexOf('/') + 1) + ":")));
        } catch (CommonException ex) {
            // Only a not-found error means there is no file; other failures propagate.
            if (!TeamsUtil.isItemNotFoundException(ex)) {
                throw ex;
            }
            return null;
        }
    }

    private void installApp(String appId) {
        List<InstalledApp> installedApps = getSessionFactory().getGateFactory().getAppGate().list(Office365Util
                .createCriteriaV1(String.join("/", "teams", targetTeamEid, "installedApps")).setParam("$expand", "teamsApp"));
        // The app is added only when no installed app has its id, so repeated recoveries do not
        // add it twice.
        if (installedApps.stream().noneMatch(app -> Objects.equals(app.getTeamsApp().getId(), appId))) {
            getSessionFactory().getGateFactory().getAppGate().addAppToTeam(Office365Util.createCriteriaV1(
                            String.join("/", "teams", targetTeamEid, "installedApps"))
                    .setBody(Map.of("teamsApp@odata.bind", TeamsUtil.generateV1TeamAppBindUrl(appId)), BodyFormat.OBJECT));
            getSessionFactory().info("Installed app \"{}\" in team \"{}\"", appId, targetTeamEid);
        }
    }
}
