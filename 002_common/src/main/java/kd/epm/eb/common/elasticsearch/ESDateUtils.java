/*
 * Converts between Date and the UTC text used in Elasticsearch documents. Formatting always writes
 * milliseconds and a literal Z. Parsing accepts a Date, an epoch-millisecond number or digit
 * string, or UTC text with or without milliseconds.
 */
package kd.epm.eb.common.elasticsearch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Elasticsearch 文档中的 UTC 时间
 */
public class ESDateUtils {

    public static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private ESDateUtils() {
    }

    /**
     * A fresh formatter is made per call because SimpleDateFormat holds mutable state and is not
     * thread-safe. The zone is forced to UTC so the literal 'Z' in the pattern holds.
     */
    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatUTCDateFormat(Date date) {
        return date == null ? null : utcFormat(UTC_PATTERN).format(date);
    }

    /**
     * 解析文档中的时间：UTC 文本或毫秒数
     */
    public static Date parseUTCDate(Object value) throws ParseException {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        // Optionally negative digit strings are read as epoch milliseconds before any text pattern
        // is tried.
        if (text.matches("-?\\d+")) {
            return new Date(Long.parseLong(text));
        }
        try {
            return utcFormat(UTC_PATTERN).parse(text);
        } catch (ParseException e) {
            // Falls back to the pattern without milliseconds; if that also fails, its
            // ParseException reaches the caller.
            return utcFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(text);
        }
    }
}
