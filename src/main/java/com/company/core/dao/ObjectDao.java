/*
 * Object row table using only the AbstractDao operations, with no script path format.
 */
package com.company.core.dao;

import com.company.core.dao.model.ObjectRow;

import org.springframework.stereotype.Component;

@Component
public class ObjectDao extends AbstractDao<ObjectRow> {

    public ObjectDao() {
        super(null);
    }
}
