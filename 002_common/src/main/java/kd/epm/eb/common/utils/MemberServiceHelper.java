/*
 * Turns a "!"-separated long number into a dotted MDX path with each segment in backquotes.
 */
package kd.epm.eb.common.utils;

/**
 * 成员的 MDX 表示
 */
public class MemberServiceHelper {

    private MemberServiceHelper() {
    }

    /** 长编码（"!" 分隔）转成 MDX 路径：`a`.`b`.`c` */
    public static String getMdx(String longNumber) {
        if (longNumber == null || longNumber.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // For example, "a!b" gives `a`.`b`, and an empty middle segment still produces a pair of
        // empty backquotes.
        for (String number : longNumber.split("!")) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append('`').append(number).append('`');
        }
        return sb.toString();
    }
}
