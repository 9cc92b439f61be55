/*
 * Tells whether the session's request names a SaaS or a stream repository, by comparing the
 * request's repository kind with the protocol enum.
 */
package com.company.core;

import com.company.core.data.SessionFactory;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Repository.Kind;

import org.springframework.stereotype.Component;

/**
 * The kind of the session's repository, as the request names it.
 */
@Component
public class RepositoryProvider {

    public boolean isSaaS(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getRepository().getKind() == Kind.SAAS;
    }

    /**
     * FileDao.getBlobFolder uses this to choose one blob folder per point.
     */
    public boolean isStream(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getRepository().getKind() == Kind.STREAM;
    }
}
