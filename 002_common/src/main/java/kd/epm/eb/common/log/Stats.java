/*
 * Times a named task and its steps. createStatItem starts a step's clock and keeps the step in
 * creation order, the caller closes the item when the step ends, and toString joins every step's
 * cost, the total time since construction and any appended messages into one line. The Stats
 * methods that read or change the shared lists are synchronized, so steps and messages may be
 * added from several threads. StatItem itself has no locking.
 */
package kd.epm.eb.common.log;

import java.util.ArrayList;
import java.util.List;

/**
 * 分步耗时统计：每步一个 {@link StatItem}，最后整体输出
 */
public class Stats {

    private final String name;
    private final long start = System.currentTimeMillis();
    private final List<StatItem> items = new ArrayList<>(4);
    private final StringBuilder messages = new StringBuilder();

    public Stats(String name) {
        this.name = name;
    }

    public synchronized StatItem createStatItem(String itemName) {
        StatItem item = new StatItem(itemName);
        items.add(item);
        return item;
    }

    /**
     * Messages are separated by "; ". The method returns this, so calls can be chained.
     */
    public synchronized Stats appendMessage(String message) {
        if (messages.length() > 0) {
            messages.append("; ");
        }
        messages.append(message);
        return this;
    }

    public String toString(String prefix) {
        return (prefix == null ? "" : prefix) + toString();
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder(name).append('[');
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(items.get(i));
        }
        // The total is measured at the moment toString is called, so it also covers time spent
        // between steps. Example output: load[read=12ms, parse=30ms] total=50ms a; b.
        sb.append("] total=").append(System.currentTimeMillis() - start).append("ms");
        if (messages.length() > 0) {
            sb.append(' ').append(messages);
        }
        return sb.toString();
    }

    /** 一个步骤 */
    public static class StatItem {

        private final String name;
        private final long start = System.currentTimeMillis();
        /**
         * The value -1 means the step is still open. getCost then measures up to the current time,
         * so an unclosed step shows its running time so far.
         */
        private long end = -1;
        private String message;

        StatItem(String name) {
            this.name = name;
        }

        public void close() {
            // Only the first close records the end time; later calls leave it unchanged.
            if (end < 0) {
                end = System.currentTimeMillis();
            }
        }

        public void appendAndClose(String msg) {
            // The message is replaced even if the step was already closed, but the end time
            // recorded earlier is kept.
            this.message = msg;
            close();
        }

        public long getCost() {
            return (end < 0 ? System.currentTimeMillis() : end) - start;
        }

        @Override
        public String toString() {
            return name + "=" + getCost() + "ms" + (message == null ? "" : "(" + message + ")");
        }
    }
}
