/*
 * Backs up the tabs of one team's channels for a single backup point. Inside a transaction, the
 * channel rows are read in pages of 100, and a tab-list request holder is created for each channel
 * that is not deleted. The holders are then polled until done, and each finished channel's allowed
 * tabs are stored as rows plus blobs. Incremental backups first compare checksums with the last
 * savepoint, so unchanged tabs are skipped and changed ones are marked modified. Finally, the
 * remaining tab rows are passed to writeRemainingAsDeleted with a callback that marks them deleted
 * in this point.
 */
package com.company.office365.teams.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessHolder;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RowWrapper;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.Tab;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;
import com.company.product.util.Constants;
import com.company.product.util.RowUtils;
import com.company.product.util.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class BackupTabHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {

    /**
     * The checksum covers only the display name and external id, so a tab whose other fields
     * change still counts as unchanged. The same indexes also pick the fields compared when the
     * difference is logged.
     */
    public static final int[] TAB_CHECKSUM_INDEXES = {
            TabRow.DISPLAY_NAME_INDEX, TabRow.EXTERNAL_ID_INDEX
    };

    private final PointRow pointRow;
    private final String teamEid;

    /**
     * This is filled near the start of backupItems and read by processTabs, so it stays null until
     * backupItems has run.
     */
    private List<String> supportedAppIds;

    public BackupTabHandler(PointRow pointRow, String teamEid) {
        this.pointRow = pointRow;
        this.teamEid = teamEid;
    }

    @Override
    protected void voidHandle() {
        // There is no finally block, so finished() is only reached when the transactional work
        // returns normally.
        getSessionFactory().getDetailedTabs().started();
        TransactionalProvider.wrap(this::backupItems, getSessionFactory());
        getSessionFactory().getDetailedTabs().finished();
    }

    private void backupItems() {

        getSessionFactory().isAborted();

        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow,
                getSessionFactory().getDaoFactory().getTabDao());

        supportedAppIds = TeamsUtil.getSupportedAppIds(getSessionFactory(), teamEid);

        // Paging starts at offset 0 and reads 100 channel rows per query.
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(100);

        List<ChannelRow> channelRows;
        List<Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Tab>>>, ChannelRow>> holders
                = new ArrayList<>();
        do {
            channelRows = getSessionFactory().getDaoFactory()
                    .getChannelDao().getRecursiveFull(pointRow, daoCriteriaBuilder.build());
            getSessionFactory()
                    .debug("Received {} channel rows", channelRows.size());
            // The offset moves on before the rows are handled, for example 0, then 100, then 200.
            // The loop ends only when a query returns an empty page, so there is always one final
            // empty query.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                    + daoCriteriaBuilder.getLimit().longValue());

            for (ChannelRow channelRow : channelRows) {
                // Deleted channels get no tab request and add nothing to the counters.
                if (Objects.equals(channelRow.getStatus(), Status.DELETE)) {
                    getSessionFactory()
                            .info("Skip deleted channel row: \"{}\"", channelRow);
                    continue;
                }
                addTabHandler(holders, channelRow);
            }
        } while (!channelRows.isEmpty());

        // Every holder is created before any result is handled. The holders are then drained in
        // the polling loop.
        processTabHandlers(holders);

        // For each remaining row, the callback gives it a new id in this point and sets DELETE. In
        // stream repositories, it first reports the row's stored blob as removed.
        OutlookUtil.writeRemainingAsDeleted(getSessionFactory(), pointRow,
                getSessionFactory().getDaoFactory().getTabDao(), 0,
                tabRow -> {
                    if (ApplicationContextProvider.getBean(RepositoryProvider.class)
                            .isStream(getSessionFactory())) {
                        File blobFile = getSessionFactory().getDaoFactory().getFileDao().getFile(tabRow, pointRow,
                                BlobPrefix.OFFICE365_TEAM_CHANNEL_TAB);
                        getSessionFactory().getPipeProvider().fileRemoved(blobFile);
                    }
                    tabRow.generateId(getSessionFactory());
                    tabRow.setPointId(pointRow.getId());
                    tabRow.setStatus(Status.DELETE);
                },
                "tabs");
    }

    private void addTabHandler(List<Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Tab>>>, ChannelRow>> holders,
                               ChannelRow channelRow) {
        // For team T1 and channel external id C1, this builds the path teams/T1/channels/C1/tabs.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "teams", teamEid,
                        "channels", channelRow.getExternalId(), "tabs"))
                // Expand the app data of each tab
                .setParam("$expand", "teamsApp");
        holders.add(Pair.of(getSessionFactory().getGateFactory()
                .getTabGate().listHolder(criteria, null, null), channelRow));
    }

    private void processTabHandlers(List<Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Tab>>>, ChannelRow>> holders) {
        // Each pass takes the first finished holder in list order, not in channel order. If none
        // has finished, the pass sleeps one second and checks again. The loop ends once every
        // holder has been removed.
        while (!holders.isEmpty()) {
            getSessionFactory().isAborted();
            Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Tab>>>, ChannelRow> pair
                    = holders.stream()
                    .filter(p -> p.getLeft().isFinished())
                    .findFirst().orElse(null);
            if (Objects.isNull(pair)) {
                ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                continue;
            }
            // The holder is removed before its tabs are processed, so each channel's result is
            // handled exactly once.
            holders.remove(pair);
            processTabs(pair.getRight(), pair.getLeft().getResult().getValues());
        }
    }

    private void processTabs(ChannelRow channelRow, List<Tab> tabs) {
        // If the list is empty, or filtering leaves nothing, this channel saves no rows and leaves
        // all counters unchanged.
        if (!tabs.isEmpty()) {
            List<Tab> filteredTabs = TeamsUtil.filterAllowedForBackupTabs(tabs, supportedAppIds);
            if (filteredTabs.isEmpty()) {
                return;
            }
            List<RowWrapper<TabRow>> wrappers = convertTabs(pointRow, channelRow, filteredTabs);
            // A non-incremental backup skips the savepoint comparison and saves every filtered
            // tab.
            if (pointRow.getType() == BackupType.INCREMENTAL) {
                // Get and compare savepoint
                List<TabRow> existRows = getSessionFactory().getDaoFactory().getTabDao()
                        .getTempLastSavepoint(wrappers.stream().map(RowWrapper::getRow)
                                .map(TabRow::getExternalId).collect(Collectors.toList()));
                getSessionFactory().info("Found \"{}\" tabs!", existRows.size());
                // Deleted savepoint rows are dropped, so a tab that reappears is saved again
                // instead of being matched as unchanged.
                existRows.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));
                getSessionFactory()
                        .info("Filtered result \"{}\" tabs!", existRows.size());

                if (ApplicationContextProvider.getBean(RepositoryProvider.class)
                        .isStream(getSessionFactory())) {
                    Iterator<RowWrapper<TabRow>> iterator = wrappers.iterator();
                    while (iterator.hasNext()) {
                        RowWrapper<TabRow> wrapper = iterator.next();
                        // A match is decided by checksum alone, using the row found in the
                        // savepoint.
                        if (RowUtils.contains(existRows, wrapper.getRow(), new int[]{TabRow.CHECKSUM_INDEX})) {
                            if (!getSessionFactory().getPipeProvider().isRemovingEnabled()) {
                                // Unchanged tab: the matched row's stored file is reported to the pipe provider as not changed
                                File tabBlobFile = getSessionFactory().getDaoFactory().getFileDao().getFile(RowUtils.search(existRows, wrapper.getRow(), new int[]{TabRow.CHECKSUM_INDEX}),
                                        pointRow, BlobPrefix.OFFICE365_TEAM_CHANNEL_TAB);
                                getSessionFactory().getPipeProvider()
                                        .fileNotChanged(tabBlobFile);
                            }
                            // A matched tab is removed from the wrappers, so it is neither saved
                            // nor counted as saved.
                            iterator.remove();
                        }
                    }
                } else if (ApplicationContextProvider.getBean(RepositoryProvider.class)
                        .isSaaS(getSessionFactory())) {
                    // SaaS repositories drop unchanged tabs the same way, but send no pipe
                    // notifications.
                    wrappers.removeIf(n -> RowUtils.contains(existRows, n.getRow(), new int[]{TabRow.CHECKSUM_INDEX}));
                } else {
                    // Any other repository type throws here, and that aborts the whole
                    // transactional backup.
                    throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
                }

                getSessionFactory()
                        .info("Different checksum \"{}\" tabs!", wrappers.size());
                // Log the difference
                OutlookUtil.showDifference(getSessionFactory(),
                        getSessionFactory().getDaoFactory().getTabDao(),
                        existRows, wrappers, TAB_CHECKSUM_INDEXES, TabRow.EXTERNAL_ID_INDEX);
                wrappers.forEach(n -> {
                    // A tab still in the list whose external id matches a savepoint row has a
                    // different checksum, so it becomes MODIFY. Tabs with no such match keep
                    // ACTIVE as new rows.
                    if (RowUtils.contains(existRows, n.getRow(), new int[]{TabRow.EXTERNAL_ID_INDEX})) {
                        n.getRow().setStatus(Status.MODIFY);
                    }
                });
                // The matched savepoint rows are cleared from the temporary last-savepoint set by
                // id, whether their tabs came out unchanged or modified.
                getSessionFactory().getDaoFactory().getTabDao()
                        .deleteTempLastSavepoint(existRows.stream()
                        .map(TabRow::getId).collect(Collectors.toList()));
            }
            for (RowWrapper<TabRow> wrapper : wrappers) {
                getSessionFactory().getDaoFactory().getFileDao()
                        .save(wrapper.getBlob(), pointRow, wrapper.getRow(), BlobPrefix.OFFICE365_TEAM_CHANNEL_TAB);
            }
            getSessionFactory().info("Save \"{}\" tabs!", wrappers.size());
            getSessionFactory().getDaoFactory().getTabDao()
                    .saveTotal(wrappers.stream().map(RowWrapper::getRow).collect(Collectors.toList()));
            // Only saved blobs add to the processed size; for example, blobs of 300 and 500 bytes
            // add 800. Processed count takes all filtered tabs, while saved count takes only the
            // wrappers that remain.
            long processedSize = wrappers.stream().mapToLong(n -> n.getBlob().length).sum();
            getSessionFactory().getProcessedSize().addAndGet(processedSize);
            getSessionFactory().getDetailedTabs().getProcessedCount()
                    .addAndGet(filteredTabs.size());
            getSessionFactory().getDetailedTabs().getSavedCount().addAndGet(wrappers.size());
        }
    }

    private List<RowWrapper<TabRow>> convertTabs(PointRow pointRow, ChannelRow channelRow, List<Tab> tabs) {
        List<RowWrapper<TabRow>> wrappers = new ArrayList<>();
        for (Tab tab : tabs) {
            getSessionFactory().isAborted();
            // Ids, point, channel and status are set before the checksum. The checksum still reads
            // only the indexes in TAB_CHECKSUM_INDEXES.
            TabRow row = ApplicationContextProvider.getConversionService().convert(tab, TabRow.class);
            row.generateId(getSessionFactory());
            row.setPointId(pointRow.getId());
            row.setChannelId(channelRow.getId());
            row.setStatus(Status.ACTIVE);
            row.setChecksum(RowUtils.checksum(row, TAB_CHECKSUM_INDEXES));
            RowWrapper<TabRow> wrapper = new RowWrapper<>();
            wrapper.setRow(row);
            // The blob is built from the Tab object, not from the converted row.
            byte[] blob = cleanDataAndGetBytes(tab);
            wrapper.setBlob(blob);
            wrappers.add(wrapper);
        }
        return wrappers;
    }

    /**
     * The id is cleared only while the tab is serialized, so the blob leaves it out. It is then
     * restored, so the caller's Tab comes back unchanged.
     */
    private byte[] cleanDataAndGetBytes(Tab tab) {
        String id = tab.getId();
        tab.setId(null);
        byte[] result = ByteUtils.bytes(tab);
        tab.setId(id);
        return result;
    }
}
