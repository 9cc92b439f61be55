/*
 * One entry of the copy queue: a row and the blob files to copy with it.
 */
package com.company.core.util;

import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A row to copy, with its blob files and their kinds.
 */
public class CopyHolder {

    private final Row row;
    /**
     * Each file is paired with its prefix; the copy writer skips the EMPTY_FILE constant.
     */
    private final List<Pair<File, BlobPrefix>> blobFiles;

    public CopyHolder(Row row, List<Pair<File, BlobPrefix>> blobFiles) {
        this.row = row;
        this.blobFiles = blobFiles;
    }

    public Row getRow() {
        return row;
    }

    public List<Pair<File, BlobPrefix>> getBlobFiles() {
        return blobFiles;
    }
}
