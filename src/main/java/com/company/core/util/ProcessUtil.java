package com.company.core.util;

import com.company.core.data.GateCriteria;
import com.company.core.process.ProcessData;
import com.company.product.exception.CommonException;
import com.company.product.util.QueueUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ProcessUtil {

    private ProcessUtil() {
    }

    /**
     * Queues the request for the item in a pipeline.
     */
    public static <T, I> void register(GateCriteria criteria, I inherited, BlockingQueue<ProcessData<T, I>> queue) {
        QueueUtils.offer(new ProcessData<>(criteria, inherited), queue);
    }

    /**
     * The next item of a worker's queue; null once the producers have finished and the queue is
     * empty.
     */
    public static <T> T next(BlockingQueue<T> queue, AtomicBoolean finished) {
        try {
            while (true) {
                boolean done = finished.get();
                T item = queue.poll(50, TimeUnit.MILLISECONDS);
                if (item != null || (done && queue.isEmpty())) {
                    return item;
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        }
    }
}
