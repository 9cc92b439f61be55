/*
 * Batches queued GET requests: run blocks for one request, adds any that are already waiting, and
 * load turns them into one $batch call built from batchCriteria. Answers are matched back to their
 * requests by position. Subclasses decide through ignoreResponse which statuses they handle
 * themselves, and receive successful bodies through complete.
 */
package com.company.office365.outlook.handler.backup.worker;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.process.ProcessData;
import com.company.core.util.ProcessUtil;
import com.company.office365.outlook.gate.ContentGate;
import com.company.office365.outlook.gate.model.BatchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;

/**
 * Sends the GET requests of its queue to Graph in $batch calls of up to 20, until the producer has
 * finished and the queue is empty. Each answer is set on its request and handed to complete,
 * unless ignoreResponse takes it.
 */
public abstract class DataLoader<T, R, S extends SessionFactory<?, ?>> implements Runnable {

    /**
     * Graph accepts at most 20 requests in one $batch call.
     */
    private static final int BATCH_SIZE = 20;

    private final GateCriteria batchCriteria;
    private final S sessionFactory;
    private final BlockingQueue<ProcessData<T, R>> queue;
    private final AtomicBoolean finished;

    protected DataLoader(GateCriteria batchCriteria, S sessionFactory, BlockingQueue<ProcessData<T, R>> queue,
                         AtomicBoolean finished) {
        this.batchCriteria = batchCriteria;
        this.sessionFactory = sessionFactory;
        this.queue = queue;
        this.finished = finished;
    }

    public S getSessionFactory() {
        return sessionFactory;
    }

    /**
     * Whether the answer needs no more work; true skips it.
     */
    protected abstract boolean ignoreResponse(HttpStatus response, ProcessData<T, R> processData);

    protected abstract ParameterizedTypeReference<BatchResponse<T>> getBatchResponseType();

    protected abstract void complete(ProcessData<T, R> processData);

    @Override
    public void run() {
        ProcessData<T, R> first;
        // next waits for the first request, and drainTo then adds at most 19 more without waiting;
        // with 45 queued and nothing arriving, the batches are 20, 20 and 5.
        while ((first = ProcessUtil.next(queue, finished)) != null) {
            List<ProcessData<T, R>> batch = new ArrayList<>();
            batch.add(first);
            queue.drainTo(batch, BATCH_SIZE - 1);
            load(batch);
        }
    }

    private void load(List<ProcessData<T, R>> batch) {
        List<Map<String, String>> requests = new ArrayList<>();
        for (int i = 0; i < batch.size(); i++) {
            Map<String, String> request = new HashMap<>();
            // The id is the request's index in batch, which lets the answer loop find it with
            // parseInt in whatever order Graph answers.
            request.put("id", String.valueOf(i));
            request.put("method", "GET");
            request.put("url", "/" + batch.get(i).getCriteria().getPath());
            requests.add(request);
        }
        // A new criteria per call takes its root, path and method from batchCriteria, so the
        // shared batchCriteria is only read.
        GateCriteria criteria = new GateCriteria(batchCriteria.getRoot(), batchCriteria.getPath())
                .setHttpMethod(batchCriteria.getHttpMethod()).setBody(Map.of("requests", requests), null);
        BatchResponse<T> answer = new ContentGate(sessionFactory).exec(criteria, getBatchResponseType());
        for (BatchResponse.Response<T> response : answer.getResponses()) {
            ProcessData<T, R> processData = batch.get(Integer.parseInt(response.getId()));
            HttpStatus status = HttpStatus.valueOf(response.getStatus());
            // ignoreResponse runs before the error check, so a subclass can handle error statuses
            // such as 404 itself.
            if (ignoreResponse(status, processData)) {
                continue;
            }
            // Any remaining error is logged and dropped; the request is not retried.
            if (status.isError()) {
                sessionFactory.warn("Graph answered {} to {}", status, processData.getCriteria().getPath());
                continue;
            }
            processData.setResult(response.getBody());
            complete(processData);
        }
    }
}
