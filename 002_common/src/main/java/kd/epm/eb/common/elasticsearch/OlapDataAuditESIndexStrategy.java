/*
 * Builds audit-log index names of the form prefix, model number and `yyyyMM` month. It also lists
 * the comma-separated indexes a date range spans, capped at 36 months, or a wildcard when there is
 * no range.
 */
package kd.epm.eb.common.elasticsearch;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 审计日志的索引按体系和月份划分：eb_audit_{类型}_{体系编码}_{yyyyMM}
 */
public class OlapDataAuditESIndexStrategy {

    /** 查询跨越的月份最多取这么多个索引 */
    private static final int MAX_MONTHS = 36;

    public enum OlapDataAuditIndexType {
        business,
        olap
    }

    private OlapDataAuditESIndexStrategy() {
    }

    private static String prefix(String modelNumber, OlapDataAuditIndexType type) {
        // `String.valueOf` turns a null model number into "null" before lower-casing.
        return "eb_audit_" + type.name() + "_" + String.valueOf(modelNumber).toLowerCase();
    }

    private static String month(Date date) {
        // A new formatter is made on each call because `SimpleDateFormat` is not thread-safe.
        return new SimpleDateFormat("yyyyMM").format(date);
    }

    public static String buildIndex(String modelNumber, OlapDataAuditIndexType type, Date date) {
        return prefix(modelNumber, type) + "_" + month(date);
    }

    /** 当月的业务事件索引 */
    public static String buildBusinessIndex(String modelNumber) {
        return buildIndex(modelNumber, OlapDataAuditIndexType.business, new Date());
    }

    /** 当月的数据变化索引 */
    public static String buildOlapIndex(String modelNumber) {
        return buildIndex(modelNumber, OlapDataAuditIndexType.olap, new Date());
    }

    /**
     * 查询时间范围覆盖的索引，逗号分隔；没有时间范围时取该类型的全部索引
     */
    public static String decideSearchIndexName(String modelNumber, OlapDataAuditIndexType type, Date start, Date end) {
        if (start == null && end == null) {
            return prefix(modelNumber, type) + "_*";
        }
        Calendar from = Calendar.getInstance();
        from.setTime(start == null ? end : start);
        // The start is truncated to the first of its month so the end month is reached; a start
        // mid-month and an end two months later give three indexes.
        from.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), 1, 0, 0, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = Calendar.getInstance();
        // A missing end means the current time, and a missing start falls back to the end.
        to.setTime(end == null ? new Date() : end);
        Set<String> indexes = new LinkedHashSet<>();
        int count = 0;
        // `count++` is compared before it increments, so at most 36 month indexes are added.
        while (!from.after(to) && count++ < MAX_MONTHS) {
            indexes.add(buildIndex(modelNumber, type, from.getTime()));
            from.add(Calendar.MONTH, 1);
        }
        // When the start is after the end no month is added, so the end month's index is used
        // alone.
        if (indexes.isEmpty()) {
            indexes.add(buildIndex(modelNumber, type, to.getTime()));
        }
        return String.join(",", indexes);
    }
}
