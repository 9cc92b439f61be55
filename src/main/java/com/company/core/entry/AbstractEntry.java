/*
 * Runs one request from start to end. A subclass makes the session and supplies a handler per
 * action, and run picks the handler by the request's action and passes it to Handler.handle. A
 * runtime failure, including an unsupported action, is logged and written into the status as its
 * error instead of being thrown. The repository database is closed whether the handler succeeds or
 * not, and only then is the status published and returned.
 */
package com.company.core.entry;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.core.handler.Handler;
import com.company.product.exception.CommonException;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

/**
 * A module's way into the program: it makes the session of a request and the handler of each
 * action, and runs the handler that the request's action names.
 */
public abstract class AbstractEntry<S extends SessionFactory<?, ?>> {

    public static <T> T getBean(Class<T> clazz) {
        return ApplicationContextProvider.getBean(clazz);
    }

    public abstract S createSessionFactory(PrimaryProtocol.Request request,
                                           SharedResourcesProducer<PrimaryProtocol.Status> sharedStats);

    protected abstract Handler<?, S> getOpenHandler();

    protected abstract Handler<?, S> getListHandler();

    protected abstract Handler<?, S> getSearchHandler();

    protected abstract Handler<?, S> getBackupHandler();

    protected abstract Handler<?, S> getRecoveryHandler();

    protected abstract Handler<?, S> getCopyHandler();

    protected abstract Handler<?, S> getDeleteBackupHandler();

    /**
     * Runs the request and returns its status; a failure is the status's error.
     */
    public PrimaryProtocol.Status run(PrimaryProtocol.Request request,
                                      SharedResourcesProducer<PrimaryProtocol.Status> sharedStats) {
        S sessionFactory = createSessionFactory(request, sharedStats);
        try {
            // getHandler runs inside the try, so an unknown action also ends as a status error.
            Handler.handle(getHandler(request.getAction()), sessionFactory);
        } catch (RuntimeException ex) {
            CommonException exception = CommonException.build(ex);
            sessionFactory.error("Request failed", exception);
            sessionFactory.getStatus().setError(PrimaryProtocol.Status.Error.newBuilder()
                    .setId(exception.getId() == 0 ? PrimaryProtocolExtender.ErrorCode.GENERIC.getCode() : exception.getId())
                    .setCode(exception.getCode().name())
                    .setMessage(String.valueOf(exception.getMessage())));
        } finally {
            // Closing here releases the session's shared connection. An Error from the handler is
            // not caught above, so it leaves run after this close without a published status.
            sessionFactory.getDaoFactory().getSystemDao().close();
        }
        sessionFactory.publishStatus();
        return sessionFactory.getStatus().build();
    }

    private Handler<?, S> getHandler(PrimaryProtocol.Request.Action action) {
        switch (action) {
            case OPEN:
                return getOpenHandler();
            case LIST:
                return getListHandler();
            case SEARCH:
                return getSearchHandler();
            case BACKUP:
                return getBackupHandler();
            case RECOVERY:
                return getRecoveryHandler();
            case COPY:
                return getCopyHandler();
            case DELETE_BACKUP:
                return getDeleteBackupHandler();
            default:
                throw CommonException.unsupported("action", action);
        }
    }
}
