/*
 * Converts loosely typed values to Long, BigDecimal, String and Date, and turns a Date into an OLE
 * automation day count. toDate checks, in order, for an existing Date, a number read as epoch
 * millis, a digit string of ten or more characters read as epoch millis, and then a list of text
 * patterns parsed strictly. from simply delegates to toDate.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * 取值转换
 */
public class ConvertUtils {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"};

    /** OLE 自动化日期的起点 1899-12-30 */
    private static final long OA_EPOCH_MILLIS = -2209161600000L;
    private static final double MILLIS_PER_DAY = 86400000d;

    private ConvertUtils() {
    }

    public static Long toLong(Object value) {
        return IDUtils.toLong(value);
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Going through toString keeps a Double's short decimal text, so 0.1 becomes 0.1
            // rather than the long binary expansion that new BigDecimal(double) would give.
            return new BigDecimal(value.toString());
        }
        // Thousands separators are stripped first, so "1,234.50" becomes 1234.50; text that still
        // cannot be parsed gives null instead of an exception.
        String str = value.toString().trim().replace(",", "");
        if (str.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
            // must not be shared.
            return new SimpleDateFormat(DATE_TIME_FORMAT).format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so a value of 1E+3 prints as 1000.
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String str = value.toString().trim();
        if (str.isEmpty()) {
            return null;
        }
        // Only ten or more digits are read as epoch millis, so an eight-digit text falls through
        // to the yyyyMMdd pattern.
        if (str.matches("-?\\d{10,}")) {
            return new Date(Long.parseLong(str));
        }
        // parse(String) accepts trailing text, so the more precise patterns must come first or
        // seconds and millis would be silently dropped. When no pattern matches, a KDBizException
        // is thrown, unlike toDecimal, which returns null.
        for (String format : DATE_FORMATS) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                sdf.setLenient(false);
                return sdf.parse(str);
            } catch (ParseException e) {
                // next format
            }
        }
        throw new KDBizException("date format error: " + str);
    }

    /**
     * 日期文本转日期
     */
    public static Date from(String value) {
        return toDate(value);
    }

    /**
     * 转成 OLE 自动化日期（自1899-12-30起的天数）
     */
    public static double convertToOADate(Date date) {
        if (date == null) {
            return 0d;
        }
        // Adding the default time zone's offset makes the count follow local clock time; a null
        // date gives 0. Example: noon local time on the epoch day gives 0.5.
        long millis = date.getTime() + java.util.TimeZone.getDefault().getOffset(date.getTime());
        return (millis - OA_EPOCH_MILLIS) / MILLIS_PER_DAY;
    }
}
