/*
 * Keeps the session given to init and has handle call doHandle, so init must come first;
 * Handler.handle does both in order.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;

public abstract class AbstractHandler<R, S extends SessionFactory<?, ?>> implements Handler<R, S> {

    private S sessionFactory;

    @Override
    public void init(S sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public S getSessionFactory() {
        return sessionFactory;
    }

    @Override
    public R handle() {
        return doHandle();
    }

    protected abstract R doHandle();

    /**
     * Runs another handler in this handler's session.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <T> T handleChild(Handler<T, ?> handler) {
        // The raw cast binds the child to this handler's session whatever session type it
        // declares.
        return (T) Handler.handle((Handler) handler, sessionFactory);
    }
}
