package com.company.core.handler;

import com.company.core.data.SessionFactory;

/**
 * A unit of work of a session, with its result.
 */
public interface Handler<R, S extends SessionFactory<?, ?>> {

    void init(S sessionFactory);

    R handle();

    /**
     * Runs the handler in the session and returns its result.
     */
    static <R, S extends SessionFactory<?, ?>> R handle(Handler<R, S> handler, S sessionFactory) {
        handler.init(sessionFactory);
        return handler.handle();
    }
}
