/*
 * Blocking insertion into a queue, with interruption turned into an unchecked exception.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.concurrent.BlockingQueue;

public final class QueueUtils {

    private QueueUtils() {
    }

    /**
     * Puts the item, waiting while the queue is full.
     */
    public static <X> void offer(X item, BlockingQueue<? super X> queue) {
        try {
            queue.put(item);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that catching cleared, so callers further up still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        }
    }
}
