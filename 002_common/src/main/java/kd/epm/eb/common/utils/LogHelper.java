/*
 * Writes info log lines tagged with a prefix and with the milliseconds since the previous call, or
 * since construction for the first call. The timer advances even when no log is set.
 */
package kd.epm.eb.common.utils;

import kd.bos.logging.Log;

/**
 * 带前缀和耗时的信息日志
 */
public class LogHelper {

    private final String prefix;
    private final Log log;
    private long last = System.currentTimeMillis();

    public LogHelper(String prefix, Log log) {
        this.prefix = prefix;
        this.log = log;
    }

    public void addInfoLog(String message) {
        long now = System.currentTimeMillis();
        if (log != null) {
            log.info(prefix + ": " + message + " (" + (now - last) + "ms)");
        }
        last = now;
    }
}
