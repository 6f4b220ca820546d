/*
 * Rewrites date text as yyyy-MM-dd HH:mm:ss. It first tries the Date.toString() layout in the US
 * locale, then the patterns of ConvertUtils.toDate. Null, empty text and text neither step accepts
 * are returned unchanged.
 */
package kd.epm.eb.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期文本格式化
 */
public class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * 日期文本（含 Date.toString() 的格式）转成 yyyy-MM-dd HH:mm:ss；无法解析时原样返回
     */
    public static String formatFromStr(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        Date date = null;
        try {
            date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(text);
        } catch (java.text.ParseException e) {
            try {
                // ConvertUtils.toDate reports failure with a runtime exception, which is caught
                // here so the input comes back as is.
                date = ConvertUtils.toDate(text);
            } catch (RuntimeException e2) {
                return text;
            }
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
