/* Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.utils.Uuid8: short random identifiers (8 chars
   from a 62-letter alphabet taken from a random UUID). */
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {

    private static final char[] CHARS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private Uuid8() {
    }

    public static String generateShortUuid() {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            int x = Integer.parseInt(uuid.substring(i * 4, i * 4 + 4), 16);
            sb.append(CHARS[x % 62]);
        }
        return sb.toString();
    }
}
