/*
 * Formats a pattern by replacing each "{}" in turn with the next argument, and joins values with a
 * separator. Arguments are appended through StringBuilder, so null becomes "null".
 */
package kd.epm.eb.common.utils.base;

import java.util.Collection;

/**
 * 字符串格式化："{}" 依次替换为参数
 */
public class StrUtils {

    private StrUtils() {
    }

    public static String format(String pattern, Object... args) {
        if (pattern == null) {
            return null;
        }
        // With no arguments the pattern is returned untouched, placeholders included.
        if (args == null || args.length == 0) {
            return pattern;
        }
        StringBuilder sb = new StringBuilder(pattern.length() + 16 * args.length);
        int argIndex = 0;
        int start = 0;
        int pos;
        while ((pos = pattern.indexOf("{}", start)) >= 0) {
            sb.append(pattern, start, pos);
            // Placeholders beyond the supplied arguments stay literal. format("{} of {}", 3) gives
            // "3 of {}", and surplus arguments are ignored.
            if (argIndex < args.length) {
                sb.append(args[argIndex++]);
            } else {
                sb.append("{}");
            }
            // Skips the two placeholder characters so scanning resumes after them.
            start = pos + 2;
        }
        sb.append(pattern.substring(start));
        return sb.toString();
    }

    public static String join(String separator, Collection<?> values) {
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            // The separator is added only once something has been written. Leading empty strings
            // therefore get no separator: ["", "a"] joined by "," gives "a". A null collection
            // gives "".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    public static String join(String separator, Object... values) {
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // This overload places the separator by position, so empty elements still get
            // separators: "", "a" joined by "," gives ",a".
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
