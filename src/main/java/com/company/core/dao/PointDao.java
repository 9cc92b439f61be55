/*
 * Point rows, which form a parent chain, plus two helpers: one lists all points and one walks a
 * point's ancestor ids, which AbstractDao uses for every point-scoped query.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PointDao extends AbstractDao<PointRow> {

    public PointDao() {
        super(null);
    }

    /**
     * Every point, the newest first.
     */
    public List<PointRow> getRows() {
        // Orders by the PointRow column at index 6, descending.
        return getRows(new PointRow(), DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(PointRow.class, 6)).setOrder(Ordering.DESC));
    }

    /**
     * The point and its ancestors, the point first.
     */
    public List<String> getAllParentIds(String pointId) {
        List<String> ids = new ArrayList<>();
        PointRow point = pointId == null ? null : get(pointId);
        // The contains check stops the walk at the first repeated id, so a cycle in the parents
        // cannot loop forever.
        while (point != null && !ids.contains(point.getId())) {
            ids.add(point.getId());
            point = point.getParentId() == null ? null : get(point.getParentId());
        }
        // An id with no stored point is still returned alone, so callers' IN lists are never empty
        // for a non-null id.
        if (ids.isEmpty() && pointId != null) {
            ids.add(pointId);
        }
        return ids;
    }
}
