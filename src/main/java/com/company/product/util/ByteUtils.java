/*
 * Turns an object into Java serialization bytes and back, reporting failures as CommonException.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serializable objects as bytes, and back.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static byte[] bytes(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // An object graph holding a non-Serializable object fails here with an IOException,
            // wrapped with the GENERIC code.
            out.writeObject(object);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
        // Read after the try has closed the stream, which flushes any buffered block data into the
        // bytes.
        return bytes.toByteArray();
    }

    public static <T> T object(byte[] bytes, Class<T> clazz) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return clazz.cast(in.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            // Unreadable bytes and an object of the wrong class both end as a PARSE failure
            // carrying the original message.
            throw CommonException.newBuilder().setCode(ExceptionCode.PARSE).setMessage(ex.getMessage()).build();
        }
    }
}
