/*
 * Encrypts strings to Base64 text with AES and decrypts them back, building the key anew on every
 * call from a system property. aesEncrypt turns any failure into an exception. aesDecrypt instead
 * returns its input unchanged, so stored values that were never encrypted still read back.
 */
package kd.epm.eb.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * AES 加解密（数据源用户名、密码按此加密保存）：AES/ECB/PKCS5Padding，密文为 Base64。
 * 密钥由设置 epm.eb.datasource.key 的 SHA-256 摘要而来，不写在代码中。
 */
public class EncryptUtils {

    private static final Log log = LogFactory.getLog(EncryptUtils.class);

    private static final String KEY_SETTING = "epm.eb.datasource.key";

    private EncryptUtils() {
    }

    /**
     * The property is read on each call, so changing it affects the next encryption or decryption;
     * unset or empty throws here. The first 16 digest bytes give a 128-bit AES key.
     */
    private static SecretKeySpec key() throws Exception {
        String seed = System.getProperty(KEY_SETTING);
        if (seed == null || seed.isEmpty()) {
            throw new IllegalStateException(KEY_SETTING + " is not set");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static String aesEncrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any failure, including a missing key setting, is rethrown as IllegalStateException
            // with its cause.
            throw new IllegalStateException("aesEncrypt error", e);
        }
    }

    /**
     * 解密；不是本方法加密的文本（如明文）原样返回
     */
    public static String aesDecrypt(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) {
            return encrypted;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key());
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, a missing key setting or a padding check that fails under a different
            // key all end here, and the input is returned as it came.
            log.warn("aesDecrypt: value is not encrypted, use as is.");
            return encrypted;
        }
    }
}
