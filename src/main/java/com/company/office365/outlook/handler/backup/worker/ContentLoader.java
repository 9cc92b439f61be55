/*
 * Middle stage of a download pipeline: it takes requests from in, fetches each one's content as a
 * stream through a ContentGate, and puts the stream, paired with the request's inherited value, on
 * out for the next stage. It stops when ProcessUtil.next returns null, which happens once
 * upstreamFinished is set and in is empty.
 */
package com.company.office365.outlook.handler.backup.worker;

import com.company.core.data.SessionFactory;
import com.company.core.process.ProcessData;
import com.company.core.process.ProcessResult;
import com.company.core.util.ProcessUtil;
import com.company.office365.outlook.gate.ContentGate;
import com.company.product.util.QueueUtils;

import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads the content that each request of its queue names and passes the stream on, until the
 * loader before it has finished and the queue is empty.
 */
public class ContentLoader<R> implements Runnable {

    private final SessionFactory<?, ?> sessionFactory;
    private final BlockingQueue<ProcessData<InputStream, R>> in;
    private final BlockingQueue<ProcessResult<InputStream, R>> out;
    private final AtomicBoolean upstreamFinished;

    public ContentLoader(SessionFactory<?, ?> sessionFactory, BlockingQueue<ProcessData<InputStream, R>> in,
                         BlockingQueue<ProcessResult<InputStream, R>> out, AtomicBoolean upstreamFinished) {
        this.sessionFactory = sessionFactory;
        this.in = in;
        this.out = out;
        this.upstreamFinished = upstreamFinished;
    }

    @Override
    public void run() {
        // One gate is created per run, so each thread running this loader has its own.
        ContentGate gate = new ContentGate(sessionFactory);
        ProcessData<InputStream, R> data;
        while ((data = ProcessUtil.next(in, upstreamFinished)) != null) {
            // The stream is not closed here; the stage reading out holds it.
            QueueUtils.offer(new ProcessResult<>(gate.get(data.getCriteria()), data.getResult().getInherited()), out);
        }
    }
}
