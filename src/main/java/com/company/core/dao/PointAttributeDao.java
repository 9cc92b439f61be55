/*
 * Point attribute row table using only the AbstractDao operations, with no script path format.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointAttributeRow;

import org.springframework.stereotype.Component;

@Component
public class PointAttributeDao extends AbstractDao<PointAttributeRow> {

    public PointAttributeDao() {
        super(null);
    }
}
