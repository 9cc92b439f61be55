package com.company.core.util;

/**
 * A row with the blob that goes with it.
 */
public class RowWrapper<R> {

    private R row;
    private byte[] blob;

    public R getRow() {
        return row;
    }

    public void setRow(R row) {
        this.row = row;
    }

    public byte[] getBlob() {
        return blob;
    }

    public void setBlob(byte[] blob) {
        this.blob = blob;
    }
}
