/* Stand-in for the Kingdee Cosmic platform class kd.bos.encrypt.Encrypters: decodes settings stored encrypted.
   Here an encoded value is written as "base64:<Base64 text>"; any other value is taken as plain text. */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Encrypters {

    private static final String PREFIX = "base64:";

    private Encrypters() {
    }

    public static String encode(String plain) {
        if (plain == null) {
            return null;
        }
        return PREFIX + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
