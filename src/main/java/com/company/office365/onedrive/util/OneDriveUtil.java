/*
 * Works on the drive item rows of the request's source savepoint, found through RepositoryUtil, or
 * of a given point. It climbs parent chains by external id to build folder lists and slash paths.
 * It searches the tree level by level, from a drive's root items or from one item's children, for
 * names that hold any filter pattern. It also walks the tree name by name to resolve a relative
 * path, and turns rows into protobuf DriveItem builders.
 */
package com.company.office365.onedrive.util;

import com.company.core.dao.model.PointRow;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.util.Constants;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Drive items at the request's source savepoint: their paths, search and their protocol form.
 */
public final class OneDriveUtil {

    private OneDriveUtil() {
    }

    /**
     * The folders above the item, the one at the drive's root first.
     */
    public static List<DriveItemRow> getFullDriveItemPathRows(OneDriveSessionFactory<?, ?> sessionFactory,
                                                              DriveItemRow driveItemRow) {
        PointRow pointRow = RepositoryUtil.getSourceSavepoint(sessionFactory);
        List<DriveItemRow> path = new ArrayList<>();
        DriveItemRow current = driveItemRow;
        // Climbs by parent id until a row has no parent id or its parent is absent at the
        // savepoint; in the second case the list holds only the folders found below the gap, and
        // the item itself is never in it.
        while (current.getParentId() != null) {
            current = sessionFactory.getDaoFactory().getDriveItemDao().getByExternalDriveItemId(pointRow,
                    current.getParentId());
            if (current == null) {
                break;
            }
            // Inserting at index 0 puts the topmost folder first: for Plan.docx in a General
            // folder that has no parent, the list is [General].
            path.add(0, current);
        }
        return path;
    }

    /**
     * The item's path from the drive's root, such as "/General/Plan.docx".
     */
    public static String getFullDriveItemPath(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow) {
        List<String> names = getFullDriveItemPathRows(sessionFactory, driveItemRow).stream().map(DriveItemRow::getName)
                .collect(Collectors.toCollection(ArrayList::new));
        // The item's own name goes last, so the list [General] gives "/General/Plan.docx", and an
        // item with no parent gives "/Plan.docx".
        names.add(driveItemRow.getName());
        return "/" + String.join("/", names);
    }

    /**
     * Hands the rows to RepositoryUtil.prepareBlobsForRows with the drive item blob prefix.
     */
    public static void prepareBlobsForRows(OneDriveSessionFactory<?, ?> sessionFactory, List<DriveItemRow> files,
                                           PointRow pointRow) {
        RepositoryUtil.prepareBlobsForRows(sessionFactory, files, pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM);
    }

    /**
     * Returns the builder so callers can add fields before building. A null size becomes 0, and
     * the modified time is the getTime() milliseconds divided by Constants.MILLIS_IN_SECOND, or 0
     * when it is null.
     */
    public static JavaProtocol.Office365Info.DriveItem.Builder driveItemToProtobuf(DriveItemRow driveItemRow) {
        return JavaProtocol.Office365Info.DriveItem.newBuilder()
                .setId(driveItemRow.toVid())
                .setName(driveItemRow.getName())
                .setFolder(driveItemRow.isContainer())
                .setSize(driveItemRow.getSize() == null ? 0 : driveItemRow.getSize())
                .setModified(driveItemRow.getModified() == null ? 0
                        : driveItemRow.getModified().getTime() / Constants.MILLIS_IN_SECOND);
    }

    /**
     * The items below the drive item, or below the root of the drive row, whose name contains one
     * of the patterns, ignoring case; at most limit of them when limit is above 0.
     */
    public static Set<DriveItemRow> getDriveItemRows(OneDriveSessionFactory<?, ?> sessionFactory,
                                                     List<OlrProtocol.ExchangeSearch.StringFilter> filters,
                                                     String driveId, String driveItemId, int limit) {
        PointRow pointRow = RepositoryUtil.getSourceSavepoint(sessionFactory);
        // Both patterns and names are lower-cased; with no filters nothing matches, yet the walk
        // still runs through every level.
        List<String> patterns = filters.stream().map(f -> f.getPattern().toLowerCase()).collect(Collectors.toList());
        // The LinkedHashSet keeps rows in the order they were found, level by level, and holds a
        // row equal to one already present only once.
        Set<DriveItemRow> result = new LinkedHashSet<>();
        // The starting item itself is never tested, only what lies below it.
        List<DriveItemRow> level = driveItemId == null
                ? sessionFactory.getDaoFactory().getDriveItemDao().getActiveRootItemRows(pointRow, driveId)
                : children(sessionFactory, pointRow, driveItemId);
        // The walk is breadth first: each pass tests one level and gathers the children of its
        // folders as the next level, and once the limit is reached no deeper level is read.
        while (!level.isEmpty() && (limit <= 0 || result.size() < limit)) {
            List<DriveItemRow> next = new ArrayList<>();
            for (DriveItemRow row : level) {
                // The limit is checked again for each row because a level can fill the result part
                // way through; folders that do not match are still descended into.
                if (patterns.stream().anyMatch(p -> row.getName().toLowerCase().contains(p))
                        && (limit <= 0 || result.size() < limit)) {
                    result.add(row);
                }
                if (row.isContainer()) {
                    next.addAll(children(sessionFactory, pointRow, row.getId()));
                }
            }
            level = next;
        }
        return result;
    }

    /**
     * The item at the path below the root of the drive row, such as "General/Plan.docx"; null
     * when there is none.
     */
    public static DriveItemRow findDriveItemByPath(OneDriveSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                   String driveId, String relativePath) {
        List<DriveItemRow> level = sessionFactory.getDaoFactory().getDriveItemDao().getActiveRootItemRows(pointRow, driveId);
        DriveItemRow found = null;
        // Names must match exactly, case included, and the first match on each level wins: for
        // "General/Plan.docx", General is sought among the root items, then Plan.docx among
        // General's children.
        for (String name : relativePath.split("/")) {
            found = level.stream().filter(row -> Objects.equals(row.getName(), name)).findFirst().orElse(null);
            if (found == null) {
                return null;
            }
            // A file has no children, so a path that goes on past a file ends in null.
            level = found.isContainer() ? children(sessionFactory, pointRow, found.getId()) : Collections.emptyList();
        }
        return found;
    }

    private static List<DriveItemRow> children(OneDriveSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                               String driveItemId) {
        // Passes a new criteria builder with no offset or limit set.
        return sessionFactory.getDaoFactory().getDriveItemDao().getChildrenDriveItemRows(pointRow, driveItemId,
                DaoCriteria.newBuilder());
    }
}
