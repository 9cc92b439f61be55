package com.company.core.data;

import com.company.product.api.plugin.features.job.JobConstants.EXECUTION_LOGICAL_STEP;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of one kind of item: found, handled and stored, with the time the work started and
 * finished.
 */
public class DetailedInfo {

    private final EXECUTION_LOGICAL_STEP step;
    private final AtomicLong discoveredCount = new AtomicLong();
    private final AtomicLong processedCount = new AtomicLong();
    private final AtomicLong savedCount = new AtomicLong();
    private volatile long startedMillis;
    private volatile long finishedMillis;

    public DetailedInfo(EXECUTION_LOGICAL_STEP step) {
        this.step = step;
    }

    public EXECUTION_LOGICAL_STEP getStep() {
        return step;
    }

    public AtomicLong getDiscoveredCount() {
        return discoveredCount;
    }

    public AtomicLong getProcessedCount() {
        return processedCount;
    }

    public AtomicLong getSavedCount() {
        return savedCount;
    }

    public void started() {
        if (startedMillis == 0) {
            startedMillis = System.currentTimeMillis();
        }
    }

    public void finished() {
        finishedMillis = System.currentTimeMillis();
    }

    /**
     * How long the work took, or has taken until now.
     */
    public long getElapsedMillis() {
        return startedMillis == 0 ? 0 : (finishedMillis >= startedMillis ? finishedMillis : System.currentTimeMillis())
                - startedMillis;
    }
}
