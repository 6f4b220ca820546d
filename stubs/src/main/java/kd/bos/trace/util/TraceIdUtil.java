/* Stand-in for the Kingdee Cosmic platform class kd.bos.trace.util.TraceIdUtil: trace id conversions. */
package kd.bos.trace.util;

public final class TraceIdUtil {

    private TraceIdUtil() {
    }

    /** The id as 16 lower-case hex digits. */
    public static String idToHex(long id) {
        String hex = Long.toHexString(id);
        StringBuilder sb = new StringBuilder(16);
        for (int i = hex.length(); i < 16; i++) {
            sb.append('0');
        }
        return sb.append(hex).toString();
    }

}
