/*
 * Reads and writes blob files for rows, placing each file by repository kind, blob prefix and row
 * id. getFile builds the path from getBlobFolder and getBlobFileName, and the save methods create
 * the parent folders before writing. read turns a blob's bytes into an object, and readTo splits
 * any stream into fixed-size blocks for a callback.
 */
package com.company.core.dao;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.ByteUtils;
import com.company.product.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Blob files of the repository, one per row and blob kind:
 * {@code <blob folder>/<kind>/<row id>/<prefix>content.blob}. A SaaS repository keeps one blob
 * folder; a stream repository keeps one per point.
 */
public class FileDao {

    /**
     * File name of every blob, after the prefix of its blob kind.
     */
    public static final String BLOB_FILE_NAME = "content.blob";

    /**
     * The size of the blocks that readTo hands on.
     */
    public static final int BLOCK_SIZE = 20 * 1024 * 1024;

    /**
     * Gives access to the repository folder and the request that decides the repository kind.
     */
    private final SessionFactory<?, ?> sessionFactory;

    public FileDao(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * The blob folder of the point: the repository's blob folder, or in a stream repository the
     * point's own folder.
     */
    public File getBlobFolder(String pointId) {
        File repository = sessionFactory.getRepositoryFolder();
        // A stream repository gives <repository>/stream/<pointId>, and any other kind gives
        // <repository>/blobs for all points.
        return ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)
                ? new File(new File(repository, "stream"), pointId) : new File(repository, "blobs");
    }

    public String getBlobFileName(Row row) {
        // The cast makes String.valueOf take the Object overload for the generic column value. A
        // null id becomes the folder name "null".
        return String.valueOf((Object) row.getGenericColumnValue(0));
    }

    public File getFile(Row row, PointRow pointRow, BlobPrefix blobPrefix) {
        // The kind folder comes from the corrected prefix, and the file name is the raw prefix
        // followed by content.blob.
        File kind = new File(getBlobFolder(pointRow.getId()), StringUtils.getCorrectedBlobPrefix(blobPrefix));
        return new File(new File(kind, getBlobFileName(row)), blobPrefix.getPrefix() + BLOB_FILE_NAME);
    }

    public void save(byte[] bytes, PointRow pointRow, Row row, BlobPrefix blobPrefix) {
        File file = prepare(getFile(row, pointRow, blobPrefix));
        try {
            // With default options, Files.write creates the file or truncates an existing one.
            Files.write(file.toPath(), bytes);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    public void save(InputStream inputStream, PointRow pointRow, Row row, BlobPrefix blobPrefix) {
        File file = prepare(getFile(row, pointRow, blobPrefix));
        try {
            // REPLACE_EXISTING is needed because Files.copy otherwise fails when the target
            // exists. The stream is left open for the caller.
            Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * The object that the blob holds.
     */
    public <T> T read(Row row, PointRow pointRow, Class<T> clazz, boolean v3, BlobPrefix blobPrefix) {
        File file = getFile(row, pointRow, blobPrefix);
        try {
            return ByteUtils.object(Files.readAllBytes(file.toPath()), clazz);
        } catch (IOException ex) {
            // Any read failure, including a missing file, is reported as ITEM_NOT_FOUND with the
            // file path.
            throw CommonException.newBuilder().setCode(ExceptionCode.ITEM_NOT_FOUND)
                    .setMessage("Cannot read blob " + file).build();
        }
    }

    /**
     * Hands the stream on in blocks of BLOCK_SIZE bytes, the last one shorter.
     */
    public void readTo(InputStream inputStream, Consumer<byte[]> blockCallback) {
        // One buffer is reused across reads, and each block is copied out so the callback may keep
        // it.
        byte[] buffer = new byte[BLOCK_SIZE];
        try {
            int length;
            // readNBytes fills a whole block unless the stream ends and returns 0 at the end. For
            // 45 MiB this gives blocks of 20, 20 and 5 MiB; an empty stream calls nothing.
            while ((length = inputStream.readNBytes(buffer, 0, BLOCK_SIZE)) > 0) {
                blockCallback.accept(Arrays.copyOf(buffer, length));
            }
        } catch (IOException ex) {
            // Read failures are reported as PARSE errors with the I/O message.
            throw CommonException.newBuilder().setCode(ExceptionCode.PARSE).setMessage(ex.getMessage()).build();
        }
    }

    private static File prepare(File file) {
        File folder = file.getParentFile();
        // mkdirs returns false for an existing folder, so the folder is created only when it is
        // not already a directory.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw CommonException.build("Cannot create folder \"%s\"", folder);
        }
        return file;
    }
}
