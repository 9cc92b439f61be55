/*
 * Helpers around the points of a session's repository: finding the request's source savepoint,
 * checking the blob files of rows at a point, preparing a DAO with the parent state and building
 * point attribute rows. The attribute builders only fill a new row in memory; none of them saves
 * it, so that is left to the caller.
 */
package com.company.core.util;

import com.company.core.dao.Dao;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.data.SessionFactory;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;

import java.util.List;

public final class RepositoryUtil {

    private RepositoryUtil() {
    }

    /**
     * The point that the request names as its source savepoint; null when the repository lacks
     * it.
     */
    public static PointRow getSourceSavepoint(SessionFactory<?, ?> sessionFactory) {
        // The id comes from the request's source savepoint through ProtobufUtil and is looked up
        // in this session's point DAO.
        return sessionFactory.getDaoFactory().getPointDao().get(ProtobufUtil.getSourceSavepoint(sessionFactory).getId());
    }

    /**
     * The source savepoint, which the repository must hold.
     */
    public static PointRow getExistingSourceSavepoint(SessionFactory<?, ?> sessionFactory) {
        PointRow pointRow = getSourceSavepoint(sessionFactory);
        if (pointRow == null) {
            // The message repeats the id read from the request, for example Savepoint "p1" not
            // found, under the code RESOURCE_NOT_FOUND.
            throw CommonException.newBuilder().setCode(ExceptionCode.RESOURCE_NOT_FOUND).setMessage(String.format(
                    "Savepoint \"%s\" not found", ProtobufUtil.getSourceSavepoint(sessionFactory).getId())).build();
        }
        return pointRow;
    }

    /**
     * Checks that the blob of each row is at hand at the point; a missing one is logged.
     */
    public static void prepareBlobsForRows(SessionFactory<?, ?> sessionFactory, List<? extends Row> rows,
                                           PointRow pointRow, BlobPrefix blobPrefix) {
        for (Row row : rows) {
            // A missing file only gives a warning with the row's vid; the loop goes on and nothing
            // is thrown.
            if (!sessionFactory.getDaoFactory().getFileDao().getFile(row, pointRow, blobPrefix).exists()) {
                sessionFactory.warn("No {} blob for {}", blobPrefix, row.toVid());
            }
        }
    }

    /**
     * Loads the state of the point's parent into the DAO's temporary set.
     */
    public static void preparePreviousBackups(SessionFactory<?, ?> sessionFactory, PointRow pointRow, Dao<?> dao) {
        dao.prepareTempLastSavepoint(pointRow);
    }

    public static PointAttributeRow createLongPointAttribute(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                             AttributeCode code, long value) {
        PointAttributeRow row = createPointAttribute(sessionFactory, pointRow, code);
        row.setLongValue(value);
        return row;
    }

    public static PointAttributeRow createStringPointAttribute(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                               AttributeCode code, String value) {
        PointAttributeRow row = createPointAttribute(sessionFactory, pointRow, code);
        row.setStringValue(value);
        return row;
    }

    private static PointAttributeRow createPointAttribute(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                          AttributeCode code) {
        // Every attribute gets a fresh id from the session plus the point's id and the code; the
        // long and string builders then set their one value field.
        PointAttributeRow row = new PointAttributeRow();
        row.generateId(sessionFactory);
        row.setPointId(pointRow.getId());
        row.setCode(code);
        return row;
    }
}
