/*
 * Builds one log line from step messages, each timed from the previous timed step, and also holds
 * two thread-safe lists of detail logs and control logs that callers fill through the getters.
 * addInfo advances the step clock but add does not. reset clears the text and restarts the step
 * clock but keeps the total start time and both lists. toString appends the total elapsed time.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 日志收集：按步骤记录信息与耗时，最后整体输出一行。
 */
public class LogStats {

    private final String prefix;
    private final long startTime;
    private long lastTime;
    private final StringBuilder info = new StringBuilder();
    /** 明细日志（按时间记录的文本） */
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    /** 预算控制明细日志 */
    private final List<ControlLog> controllogs = Collections.synchronizedList(new ArrayList<>());

    public LogStats() {
        this("");
    }

    public LogStats(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
        this.startTime = System.currentTimeMillis();
        this.lastTime = startTime;
    }

    /**
     * 记录一步信息和距上一步的耗时
     */
    public LogStats addInfo(String msg) {
        long now = System.currentTimeMillis();
        // A separator goes in only after the first entry, so steps "a" then "b" give "a (3ms); b
        // (5ms)".
        if (info.length() > 0) {
            info.append("; ");
        }
        info.append(msg).append(" (").append(now - lastTime).append("ms)");
        lastTime = now;
        return this;
    }

    public LogStats add(String msg) {
        if (info.length() > 0) {
            info.append("; ");
        }
        info.append(msg);
        return this;
    }

    public LogStats addInfo(String key, Object value) {
        return addInfo(key + " = " + value);
    }

    public List<String> getLogs() {
        return logs;
    }

    public List<ControlLog> getControllogs() {
        return controllogs;
    }

    /** 是否记录明细日志 */
    public static boolean isNeedDetailLog(LogStats stats) {
        // Detail logging is on whenever a stats object is passed at all.
        return stats != null;
    }

    public long getTotalTime() {
        return System.currentTimeMillis() - startTime;
    }

    public void reset() {
        info.setLength(0);
        lastTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return prefix + info + " [total " + getTotalTime() + "ms]";
    }
}
