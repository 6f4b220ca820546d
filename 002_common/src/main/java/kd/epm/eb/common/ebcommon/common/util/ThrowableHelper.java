/*
 * Builds a short log text from an exception's deepest cause: class name, message and the first few
 * stack frames.
 */
package kd.epm.eb.common.ebcommon.common.util;

/**
 * 异常信息
 */
public class ThrowableHelper {

    private ThrowableHelper() {
    }

    /**
     * 最内层原因的信息和前 n 行堆栈
     */
    public static String generateFirstThreadCauseMessageInfo(Throwable e, int n) {
        // Null yields an empty string rather than an exception.
        if (e == null) {
            return "";
        }
        Throwable cause = e;
        // Follows getCause to the innermost throwable and stops when a cause points to itself.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder sb = new StringBuilder(cause.getClass().getName());
        if (cause.getMessage() != null) {
            sb.append(": ").append(cause.getMessage());
        }
        StackTraceElement[] trace = cause.getStackTrace();
        // Prints at most n frames: an n larger than the trace prints all of it, and zero or a
        // negative n prints none.
        for (int i = 0; i < Math.min(n, trace.length); i++) {
            sb.append("\n\tat ").append(trace[i]);
        }
        return sb.toString();
    }
}
