package com.company.core.handler;

import com.company.core.data.SessionFactory;
import com.company.core.util.ProcessUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A worker that takes the items of a queue in batches of up to batchSize and processes each batch,
 * until the producer has finished and the queue is empty.
 */
public abstract class BulkProcess<T> implements Runnable {

    private final SessionFactory<?, ?> sessionFactory;
    private final BlockingQueue<T> queue;
    private final AtomicBoolean finished;
    private final int batchSize;

    protected BulkProcess(SessionFactory<?, ?> sessionFactory, BlockingQueue<T> queue, AtomicBoolean finished,
                          int batchSize) {
        this.sessionFactory = sessionFactory;
        this.queue = queue;
        this.finished = finished;
        this.batchSize = batchSize;
    }

    protected abstract void process(List<T> items);

    @Override
    public void run() {
        T item;
        while ((item = ProcessUtil.next(queue, finished)) != null) {
            List<T> batch = new ArrayList<>();
            batch.add(item);
            queue.drainTo(batch, batchSize - 1);
            sessionFactory.isAborted();
            process(batch);
        }
    }
}
