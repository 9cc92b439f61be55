package com.company.core.jdbc;

import com.company.core.data.SessionFactory;

public final class TransactionalProvider {

    private TransactionalProvider() {
    }

    /**
     * Runs the work in one transaction of the session's repository: all of its writes, or none
     * when it fails.
     */
    public static void wrap(Runnable work, SessionFactory<?, ?> sessionFactory) {
        sessionFactory.getDaoFactory().getSystemDao().inTransaction(work);
    }
}
