/*
 * Maps full-width characters to half-width ones for formula parsing.
 */
package kd.epm.eb.common.utils;

/**
 * 公式解析用的字符转换
 */
public class ParseUtils {

    private ParseUtils() {
    }

    /** 全角字符转半角（全角空格转半角空格） */
    public static char toDBC(char c) {
        if (c == '\u3000') {
            return ' ';
        }
        if (c > '\uFF00' && c < '\uFF5F') {
            // Full-width forms lie 65248 (0xFEE0) above ASCII, so U+FF21 becomes 'A'.
            return (char) (c - 65248);
        }
        return c;
    }
}
