/*
 * Holds the state of one request run and hands it to modules: the request, a status builder filled
 * during the run, the DAO and gate factories, a PipeProvider made on first use, a concurrent cache
 * and size counters. fillBackupStatus copies step counters, backup details and sizes into the
 * status. publishStatus passes a built snapshot to the shared producer. Logging goes to standard
 * error, with {} placeholders filled in order.
 */
package com.company.core.data;

import com.company.core.dao.DaoFactory;
import com.company.core.gate.GateFactory;
import com.company.product.exception.CommonException;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One run of a request: the request, the status that answers it, the DAOs of its repository, the
 * gates of its tenant, its log, cache and counters.
 */
public class SessionFactory<D extends DaoFactory, G extends GateFactory> {

    private final PrimaryProtocol.Request request;
    private final SharedResourcesProducer<PrimaryProtocol.Status> sharedStats;
    /**
     * One builder for the whole run, changed in place by fillBackupStatus and by callers of
     * getStatus; each build() takes a snapshot.
     */
    private final PrimaryProtocol.Status.Builder status = PrimaryProtocol.Status.newBuilder();
    /**
     * A ConcurrentHashMap, so it rejects null keys and values.
     */
    private final Map<String, Object> cache = new ConcurrentHashMap<>();
    private final AtomicLong totalSize = new AtomicLong();
    private final AtomicLong processedSize = new AtomicLong();
    private final AtomicInteger retryingCount = new AtomicInteger();
    private D daoFactory;
    private G gateFactory;
    private PipeProvider pipeProvider;

    public SessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> sharedStats) {
        this.request = request;
        this.sharedStats = sharedStats;
    }

    public PrimaryProtocol.Request getRequest() {
        return request;
    }

    public PrimaryProtocol.Status.Builder getStatus() {
        return status;
    }

    /**
     * Shares the status with the session's producer, if it has one.
     */
    public void publishStatus() {
        if (sharedStats != null) {
            sharedStats.produce(status.build());
        }
    }

    public File getRepositoryFolder() {
        // A new File from the request's repository path on each call; SystemDao and PipeProvider
        // both build their paths from it.
        return new File(request.getRepository().getPath());
    }

    public D getDaoFactory() {
        return daoFactory;
    }

    /**
     * Keeps a copy of the factory bound to this session.
     */
    @SuppressWarnings("unchecked")
    public void setDaoFactory(D daoFactory) {
        // The stored factory is the one bind returns, so callers must read it back through
        // getDaoFactory.
        this.daoFactory = (D) daoFactory.bind(this);
    }

    public G getGateFactory() {
        return gateFactory;
    }

    public void setGateFactory(G gateFactory) {
        this.gateFactory = gateFactory;
    }

    /**
     * Synchronized so that threads asking at the same time share one PipeProvider.
     */
    public synchronized PipeProvider getPipeProvider() {
        if (pipeProvider == null) {
            pipeProvider = new PipeProvider(this);
        }
        return pipeProvider;
    }

    @SuppressWarnings("unchecked")
    public <T> T peekCachedValue(String key) {
        return (T) cache.get(key);
    }

    public void putCachedValue(String key, Object value) {
        cache.put(key, value);
    }

    /**
     * Whether the session must stop; it stops when its thread is interrupted.
     */
    public boolean isAborted() {
        // isInterrupted leaves the flag set, so every later check on this thread throws again; the
        // method never returns true.
        if (Thread.currentThread().isInterrupted()) {
            throw CommonException.build("Session aborted");
        }
        return false;
    }

    public AtomicLong getTotalSize() {
        return totalSize;
    }

    public AtomicLong getProcessedSize() {
        return processedSize;
    }

    public AtomicInteger getRetryingCount() {
        return retryingCount;
    }

    /**
     * The counters reported per step; none unless a module names them.
     */
    protected List<DetailedInfo> getStepInfos() {
        return new ArrayList<>();
    }

    protected void fillBackupDetails(Map<String, Object> backupDetails) {
    }

    protected void fillBackupDetails(Map<String, Object> backupDetails, String key, DetailedInfo detailedInfo) {
        // Records only the processed count of the given counters under the key.
        backupDetails.put(key, detailedInfo.getProcessedCount().get());
    }

    /**
     * Writes the step counters and the backup details into the status.
     */
    public void fillBackupStatus() {
        for (DetailedInfo info : getStepInfos()) {
            // Each call appends one StepInfo per counter, so a second call lists every step again.
            status.addStepInfo(PrimaryProtocol.Status.StepInfo.newBuilder().setStep(info.getStep().name())
                    .setDiscovered(info.getDiscoveredCount().get()).setProcessed(info.getProcessedCount().get())
                    .setSaved(info.getSavedCount().get()));
        }
        Map<String, Object> details = new LinkedHashMap<>();
        fillBackupDetails(details);
        // Values become text through String.valueOf, so a null value is stored as "null".
        details.forEach((key, value) -> status.putBackupDetails(key, String.valueOf(value)));
        status.setTotalSize(totalSize.get()).setProcessedSize(processedSize.get());
    }

    public void info(String message, Object... args) {
        log("INFO", message, args);
    }

    public void warn(String message, Object... args) {
        log("WARN", message, args);
    }

    public void debug(String message, Object... args) {
        log("DEBUG", message, args);
    }

    public void error(String message, Throwable throwable) {
        log("ERROR", message + ": {}", throwable);
    }

    public void error(Throwable throwable) {
        log("ERROR", "{}", throwable);
    }

    /**
     * Logs the formatted message (%s placeholders) with the time since start.
     */
    public void elapsed(long startMillis, String format, Object... args) {
        // The message is formatted with %s first, and then the elapsed time fills the first {}. A
        // {} inside the formatted text would take the time in place of the appended one. Example:
        // "Saved %s items" with 5, logged 1200 ms after start, prints "Saved 5 items in 1200 ms".
        info(String.format(format, args) + " in {} ms", System.currentTimeMillis() - startMillis);
    }

    public void dElapsed(long startMillis, String message) {
        debug(message + " in {} ms", System.currentTimeMillis() - startMillis);
    }

    private void log(String level, String message, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        int arg = 0;
        int at;
        // Replaces each {} with the next argument in order; extra arguments are dropped and extra
        // placeholders stay. Example: "a {} b {}" with the single argument 7 gives "a 7 b {}".
        while (args != null && arg < args.length && (at = message.indexOf("{}", from)) >= 0) {
            text.append(message, from, at).append(args[arg++]);
            from = at + 2;
        }
        text.append(message.substring(from));
        // Each line starts with the UTC time from Instant, then the level and the thread name.
        System.err.println(Instant.now() + " " + level + " [" + Thread.currentThread().getName() + "] " + text);
    }
}
