/*
 * Parses an operation-code string from the control process settings into an ordered set of codes,
 * keeping the first occurrence of each.
 */
package kd.epm.eb.control.utils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 控制流程（单据操作）设置的解析
 */
public class BgControlProcessUtils {

    private BgControlProcessUtils() {
    }

    /**
     * 操作编码串（逗号、分号或空白分隔）转为集合；为空时返回 null
     */
    public static Set<String> getOperations(String operations) {
        if (operations == null || operations.trim().isEmpty()) {
            return null;
        }
        Set<String> result = new LinkedHashSet<>(8);
        // The pattern splits on runs of ASCII or full-width commas and semicolons and on
        // whitespace; "save, submit；audit" gives save, submit, audit. A leading separator leaves
        // an empty first token, which the check below drops.
        for (String op : operations.split("[,;，；\\s]+")) {
            if (!op.trim().isEmpty()) {
                result.add(op.trim());
            }
        }
        return result;
    }
}
