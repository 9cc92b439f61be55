package com.company.core.worker.concurrent;

/**
 * A handler that may leave its work to a pool of workers.
 */
public interface ConcurrentHandler {

    /**
     * Whether handling it only prepares it, and a worker does the work later.
     */
    boolean asyncEnabled();

    void executeConcurrentProcess();
}
