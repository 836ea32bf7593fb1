/*
 * Turns a Serializable into bytes with ObjectOutputStream and back with ObjectInputStream,
 * returning null instead of throwing.
 */
package com.tallano.location.toolkit.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Java serialization of options and fences for Bundles and the database; null on failure. */
public class SerializeUtils {
    public static byte[] toSerializable(Serializable object) {
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The object stream is closed, and so flushed, before toByteArray runs, so every
            // written byte is included.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T getFromSerializableBytes(byte[] bytes, Class<T> type) {
        // Null or empty input returns null before any stream is opened.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            Object object = in.readObject();
            // A readable object of another type also yields null; for example, bytes of a String
            // asked for as Integer give null.
            return type.isInstance(object) ? type.cast(object) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
