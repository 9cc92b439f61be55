package com.company.core.util;

import com.company.core.dao.model.PointRow;
import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.core.data.Version;
import com.company.product.api.plugin.features.job.JobConstants.EXECUTION_LOGICAL_STEP;
import com.company.product.exception.CommonException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class SessionUtil {

    /**
     * The request flag that makes a CBT run fail, so that the controller can check its fallback.
     */
    public static final int FAIL_CBT_FLAG = 0x2000;

    /**
     * Blobs of points made by this version and later are in the third format.
     */
    public static final String V3_VERSION = "10.0.0.0";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });

    private SessionUtil() {
    }

    /**
     * Runs the worker on its own thread with the given name.
     */
    public static Future<?> async(Runnable worker, String threadName) {
        return EXECUTOR.submit(() -> named(threadName, () -> {
            worker.run();
            return null;
        }));
    }

    public static <V> Future<V> async(Callable<V> worker, String threadName) {
        return EXECUTOR.submit(() -> named(threadName, worker));
    }

    private static <V> V named(String threadName, Callable<V> worker) throws Exception {
        String name = Thread.currentThread().getName();
        Thread.currentThread().setName(threadName);
        try {
            return worker.call();
        } finally {
            Thread.currentThread().setName(name);
        }
    }

    /**
     * One info under the step that sums the counters of the infos.
     */
    public static DetailedInfo mergeInfos(EXECUTION_LOGICAL_STEP step, DetailedInfo... infos) {
        DetailedInfo merged = new DetailedInfo(step);
        for (DetailedInfo info : infos) {
            merged.getDiscoveredCount().addAndGet(info.getDiscoveredCount().get());
            merged.getProcessedCount().addAndGet(info.getProcessedCount().get());
            merged.getSavedCount().addAndGet(info.getSavedCount().get());
        }
        return merged;
    }

    /**
     * Counts every processed item as discovered, for a run that counts items as it goes.
     */
    public static void acquireItemsCount(DetailedInfo info) {
        info.getDiscoveredCount().accumulateAndGet(info.getProcessedCount().get(), Math::max);
    }

    public static void shouldFailCbt(SessionFactory<?, ?> sessionFactory) {
        if ((ProtobufUtil.getRequestFlags(sessionFactory) & FAIL_CBT_FLAG) != 0) {
            throw CommonException.build("CBT failed as the request asks");
        }
    }

    public static boolean isV3(SessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        return !Version.parse(pointRow.getVersion()).lessThen(V3_VERSION);
    }
}
