/*
 * Converts text to and from GZIP bytes, using UTF-8 in both directions. zipAndBase64 and
 * unZipAndBase64 add a Base64 layer over compress and uncompressToString so the result can be
 * stored as text. Null in gives null out at every step. I/O failures are logged and rethrown as
 * KDBizException carrying only the cause's message.
 */
package kd.epm.eb.common.spread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * GZIP helpers for large cached or stored texts (UTF-8).
 */
public class GZIPUtils {

    private static final Log log = LogFactory.getLog(GZIPUtils.class);

    private GZIPUtils() {
    }

    /** GZIP bytes of the text; null for null. */
    public static byte[] compress(String str) {
        if (str == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the GZIP stream before toByteArray is read. Closing writes the
        // GZIP trailer, so reading the bytes inside the block would give incomplete data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("gzip compress failed", e);
            // Only the message is kept in the new exception, not the cause.
            throw new KDBizException(e.getMessage());
        }
        return out.toByteArray();
    }

    /** The text of GZIP bytes; null for null. */
    public static String uncompressToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes that are not in GZIP format make the stream constructor throw an IOException,
        // which ends up as a KDBizException.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the data. The loop copies each chunk of up to 4096
            // bytes until then.
            while ((n = gzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            log.error("gzip uncompress failed", e);
            throw new KDBizException(e.getMessage());
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** GZIP, then Base64: a compact text form of the text. */
    public static String zipAndBase64(String str) {
        if (str == null) {
            return null;
        }
        // The Base64 text is about a third longer than the raw GZIP bytes.
        return Base64.getEncoder().encodeToString(compress(str));
    }

    /** Reverses {@link #zipAndBase64(String)}. */
    public static String unZipAndBase64(String str) {
        if (str == null) {
            return null;
        }
        // Text that is not valid Base64 makes decode throw IllegalArgumentException, which is not
        // caught here.
        return uncompressToString(Base64.getDecoder().decode(str));
    }
}
