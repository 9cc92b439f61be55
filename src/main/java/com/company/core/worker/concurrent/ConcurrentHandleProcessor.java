package com.company.core.worker.concurrent;

import com.company.core.data.SessionFactory;
import com.company.core.handler.Handler;
import com.company.core.util.ProcessUtil;
import com.company.product.exception.CommonException;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A worker of a pool: it runs the handlers of the queue until the producers have finished and the
 * queue is empty. A handler that fails is logged and kept in the ignorable exceptions; the worker
 * goes on.
 */
public class ConcurrentHandleProcessor implements Runnable {

    private final SessionFactory<?, ?> sessionFactory;
    private final BlockingQueue<?> queue;
    private final AtomicBoolean finished;
    private final List<CommonException> ignorableExceptions;

    public ConcurrentHandleProcessor(SessionFactory<?, ?> sessionFactory, BlockingQueue<?> queue,
                                     AtomicBoolean finished, List<CommonException> ignorableExceptions) {
        this.sessionFactory = sessionFactory;
        this.queue = queue;
        this.finished = finished;
        this.ignorableExceptions = ignorableExceptions;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void run() {
        Object item;
        while ((item = ProcessUtil.next(queue, finished)) != null) {
            try {
                if (item instanceof ConcurrentHandler) {
                    ((ConcurrentHandler) item).executeConcurrentProcess();
                } else {
                    Handler.handle((Handler) item, sessionFactory);
                }
            } catch (RuntimeException ex) {
                CommonException exception = CommonException.build(ex);
                sessionFactory.warn("Item failed: {}", exception.getMessage());
                ignorableExceptions.add(exception);
            }
        }
    }
}
