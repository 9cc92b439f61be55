/*
 * Blocking helpers that turn the checked InterruptedException and ExecutionException into a
 * CommonException from CommonException.build, setting the thread's interrupt flag again before an
 * interruption is rethrown. waitCompleteFutures runs waitCompleteFuture over a list, so every
 * future is awaited even after one of them has failed.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void sleep(long millis) {
        sleep(millis, TimeUnit.MILLISECONDS);
    }

    public static void sleep(long duration, TimeUnit unit) {
        try {
            unit.sleep(duration);
        } catch (InterruptedException ex) {
            // The flag is cleared when InterruptedException is thrown, so it is set again here;
            // otherwise code further up the stack could not see the interruption.
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        }
    }

    /**
     * Waits for every future; the first failure is rethrown after all have ended.
     */
    public static void waitCompleteFutures(List<Future<?>> futures) {
        CommonException failure = null;
        for (Future<?> future : futures) {
            try {
                waitCompleteFuture(future);
            } catch (CommonException ex) {
                // Only the first failure is kept and later ones are dropped. For example, if A
                // succeeds and B and C both fail, B's exception is thrown once C has ended.
                failure = failure == null ? ex : failure;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    public static void waitCompleteFuture(Future<?> future) {
        try {
            future.get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        } catch (ExecutionException ex) {
            // The ExecutionException is unwrapped, so the CommonException is built from the task's
            // own failure.
            throw CommonException.build(ex.getCause());
        }
    }
}
