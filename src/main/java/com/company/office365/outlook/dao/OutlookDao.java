package com.company.office365.outlook.dao;

import com.company.core.dao.Dao;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.Row;

/**
 * A table of the Office 365 modules.
 */
public interface OutlookDao<T extends Row> extends Dao<T> {

    /**
     * Every row, in primary key order, unpaged.
     */
    DaoCriteria EMPTY_CRITERIA = DaoCriteria.newBuilder().build();
}
