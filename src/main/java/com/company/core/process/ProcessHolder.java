package com.company.core.process;

import com.company.product.exception.CommonException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Work that runs in the background for a key; its result, or its failure, comes when it is
 * finished.
 */
public class ProcessHolder<K, V> {

    private final K key;
    private final Future<V> future;

    public ProcessHolder(K key, Future<V> future) {
        this.key = key;
        this.future = future;
    }

    public K getKey() {
        return key;
    }

    public boolean isFinished() {
        return future.isDone();
    }

    /**
     * Waits for the result; a failure of the work is thrown here.
     */
    public V getResult() {
        try {
            return future.get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        } catch (ExecutionException ex) {
            throw CommonException.build(ex.getCause());
        }
    }
}
