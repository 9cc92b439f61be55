package com.company.core.worker.data;

/**
 * The moving window of an upload in ranges: where the next range starts and how long it is.
 */
public class Chunk {

    private final long totalSize;
    private final long chunkSize;
    private long start;

    public Chunk(long totalSize, long chunkSize) {
        this.totalSize = totalSize;
        this.chunkSize = chunkSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getChunkSize() {
        return chunkSize;
    }

    public long getStart() {
        return start;
    }

    private long getEnd() {
        return Math.min(start + chunkSize, totalSize) - 1;
    }

    public String getAsRange() {
        return start + "-" + getEnd();
    }

    public String getAsContentRange() {
        return "bytes " + getAsRange() + "/" + totalSize;
    }

    public void next() {
        start = Math.min(start + chunkSize, totalSize);
    }
}
