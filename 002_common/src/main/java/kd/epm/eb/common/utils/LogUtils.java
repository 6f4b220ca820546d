/*
 * Formats the milliseconds elapsed since a start timestamp as text such as "120ms".
 */
package kd.epm.eb.common.utils;

/**
 * 日志工具
 */
public class LogUtils {

    private LogUtils() {
    }

    /** 从 begin（毫秒）到现在的耗时文本 */
    public static String use(long begin) {
        return (System.currentTimeMillis() - begin) + "ms";
    }
}
