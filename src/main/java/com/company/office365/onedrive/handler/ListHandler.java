/*
 * Lists the stored drive items of one point, paged by the request's start and limit. Rows come
 * from the drive item DAO, either the root items of a drive or the children of one item. Excluded
 * ids are filtered out before paging, so start and limit count only the rows that remain. Each row
 * in the page is converted to protobuf and given its full path.
 */
package com.company.office365.onedrive.handler;

import com.company.core.dao.model.PointRow;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.product.dao.data.DaoCriteria;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The items of a drive as they stood at a point, a page of them as the list request asks.
 */
public final class ListHandler {

    private ListHandler() {
    }

    /**
     * The items at the root of the drive row, or the children of the drive item, without the
     * excluded item ids.
     */
    public static JavaProtocol.Office365Info.OneDriveInfo.Builder getResult(OneDriveSessionFactory<?, ?> sessionFactory,
            String driveId, PointRow pointRow, OlrProtocol.ExchangeList exchangeList, String driveItemId,
            List<String> excludedDriveItemIds) {
        List<DriveItemRow> rows = driveItemId == null
                ? sessionFactory.getDaoFactory().getDriveItemDao().getActiveRootItemRows(pointRow, driveId)
                : sessionFactory.getDaoFactory().getDriveItemDao().getChildrenDriveItemRows(pointRow, driveItemId,
                DaoCriteria.newBuilder());
        rows = rows.stream().filter(row -> !excludedDriveItemIds.contains(row.getId())).collect(Collectors.toList());
        // Start is clamped to the row count, so a start past the end gives an empty page. A limit
        // of zero or less means no limit. For example, 25 rows with start 20 and limit 10 give
        // rows 20 to 24.
        int from = (int) Math.min(exchangeList.getStart(), rows.size());
        int to = exchangeList.getLimit() > 0 ? (int) Math.min(from + exchangeList.getLimit(), rows.size()) : rows.size();
        JavaProtocol.Office365Info.OneDriveInfo.Builder result = JavaProtocol.Office365Info.OneDriveInfo.newBuilder();
        for (DriveItemRow row : rows.subList(from, to)) {
            result.addDrive(OneDriveUtil.driveItemToProtobuf(row)
                    .setPath(OneDriveUtil.getFullDriveItemPath(sessionFactory, row)));
        }
        return result;
    }

    public static JavaProtocol.Office365Info.OneDriveInfo.Builder getResult(OneDriveSessionFactory<?, ?> sessionFactory,
            String driveId, PointRow pointRow, OlrProtocol.ExchangeList exchangeList, String driveItemId) {
        // Gives the same listing with no excluded ids.
        return getResult(sessionFactory, driveId, pointRow, exchangeList, driveItemId, Collections.emptyList());
    }
}
