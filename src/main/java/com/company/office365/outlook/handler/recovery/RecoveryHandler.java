package com.company.office365.outlook.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.core.util.RepositoryUtil;

public final class RecoveryHandler {

    private RecoveryHandler() {
    }

    /**
     * The point that a recovery reads from: the request's source savepoint.
     */
    public static PointRow getPointRow(SessionFactory<?, ?> sessionFactory) {
        return RepositoryUtil.getExistingSourceSavepoint(sessionFactory);
    }
}
