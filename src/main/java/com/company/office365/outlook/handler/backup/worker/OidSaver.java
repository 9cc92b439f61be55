/*
 * Last stage of the pipeline: pulls results from queue until ProcessUtil.next returns null, after
 * upstreamFinished is set and the queue is empty, and passes each result to the subclass's save.
 */
package com.company.office365.outlook.handler.backup.worker;

import com.company.core.data.SessionFactory;
import com.company.core.process.ProcessResult;
import com.company.core.util.ProcessUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Saves each downloaded content of its queue, until the loader before it has finished and the
 * queue is empty.
 */
public abstract class OidSaver<T, R> implements Runnable {

    private final SessionFactory<?, ?> sessionFactory;
    private final BlockingQueue<ProcessResult<T, R>> queue;
    private final AtomicBoolean upstreamFinished;

    protected OidSaver(SessionFactory<?, ?> sessionFactory, BlockingQueue<ProcessResult<T, R>> queue,
                       AtomicBoolean upstreamFinished) {
        this.sessionFactory = sessionFactory;
        this.queue = queue;
        this.upstreamFinished = upstreamFinished;
    }

    /**
     * Called once per result on this saver's thread; an exception from it ends run.
     */
    protected abstract void save(ProcessResult<T, R> result);

    @Override
    public void run() {
        ProcessResult<T, R> result;
        while ((result = ProcessUtil.next(queue, upstreamFinished)) != null) {
            sessionFactory.isAborted();
            save(result);
        }
    }
}
