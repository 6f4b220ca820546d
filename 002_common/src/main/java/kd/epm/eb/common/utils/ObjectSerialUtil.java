/*
 * Turns objects into text and back by chaining Java serialization, GZIP and Base64, and compresses
 * plain strings the same way without serialization. toByteSerialized marks its output with the "r"
 * prefix. deSerializedBytes strips that prefix if present, then decodes, ungzips and deserializes.
 * deepCopy runs both steps to clone a serializable object graph, and I/O or format failures become
 * business exceptions that carry the underlying message.
 */
package kd.epm.eb.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.exception.KDBizException;

/**
 * 对象序列化与压缩：Java 序列化 + GZIP + Base64 文本
 */
public class ObjectSerialUtil {

    protected ObjectSerialUtil() {
    }

    public static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIP stream at the end of the try block writes its trailer, which is why
        // toByteArray is called only after the block.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new KDBizException("gzip error: " + e.getMessage());
        }
        return out.toByteArray();
    }

    public static byte[] ungzip(byte[] data) {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4 KB chunks until read signals the end of the stream.
            while ((n = gzip.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new KDBizException("ungzip error: " + e.getMessage());
        }
    }

    /** 序列化文本的前缀，用来和 JSON 文本区分 */
    public static final String SERIALIZED_PREFIX = "r";

    /** 序列化、压缩后转成 Base64 文本，以 "r" 开头 */
    public static String toByteSerialized(Object obj) {
        if (obj == null) {
            return null;
        }
        // As in gzip, the bytes are taken only after the object stream has been closed and
        // flushed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(obj);
        } catch (IOException e) {
            throw new KDBizException("serialize error: " + e.getMessage());
        }
        return SERIALIZED_PREFIX + Base64.getEncoder().encodeToString(gzip(out.toByteArray()));
    }

    /** {@link #toByteSerialized(Object)} 的逆过程 */
    @SuppressWarnings("unchecked")
    public static <T> T deSerializedBytes(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // Text without the prefix is decoded as it stands.
        String base64 = text.startsWith(SERIALIZED_PREFIX) ? text.substring(SERIALIZED_PREFIX.length()) : text;
        try (ObjectInputStream ois = new ObjectInputStream(
                new ByteArrayInputStream(ungzip(Base64.getDecoder().decode(base64))))) {
            return (T) ois.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            throw new KDBizException("deserialize error: " + e.getMessage());
        }
    }

    /** 深拷贝（序列化后反序列化） */
    public static <T> T deepCopy(T obj) {
        // The whole object graph must be serializable; otherwise the copy fails with a business
        // exception.
        return obj == null ? null : deSerializedBytes(toByteSerialized(obj));
    }

    /** 文本压缩为 Base64 */
    public static String compress4GZip(String text) {
        if (text == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(compress4GZipByte(text));
    }

    /** 文本压缩为字节 */
    public static byte[] compress4GZipByte(String text) {
        return text == null ? null : gzip(text.getBytes(StandardCharsets.UTF_8));
    }

    /** {@link #compress4GZip(String)} 的逆过程 */
    public static String uncompress(String compressed) {
        // Null or empty input is returned unchanged. In contrast, compress4GZip turns "" into a
        // non-empty compressed text.
        if (compressed == null || compressed.isEmpty()) {
            return compressed;
        }
        return new String(ungzip(Base64.getDecoder().decode(compressed)), StandardCharsets.UTF_8);
    }
}
