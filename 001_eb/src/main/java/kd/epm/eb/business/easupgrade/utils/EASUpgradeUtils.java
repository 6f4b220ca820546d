/*
 * Reads a multilingual EAS column group from a result row and keeps the first non-blank value,
 * trying the _l2 column, then _l1, then _l3.
 */
package kd.epm.eb.business.easupgrade.utils;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;

/**
 * EAS 升级的通用工具。
 */
public class EASUpgradeUtils {

    private EASUpgradeUtils() {
    }

    /**
     * EAS 多语言列（xxx_l1 英文、xxx_l2 简体、xxx_l3 繁体）转为多语言文本，取简体优先，其次英文、繁体
     */
    public static LocaleString getLocaleStr(Row row, String field) {
        String zh = readCol(row, field + "_l2");
        String en = readCol(row, field + "_l1");
        String tw = readCol(row, field + "_l3");
        // If name_l2 is blank and name_l1 is "Cash", the result is "Cash"; when all three are
        // blank or absent the text is empty.
        String value = firstNotEmpty(zh, en, tw);
        return new LocaleString(value == null ? "" : value);
    }

    private static String readCol(Row row, String col) {
        // A missing row, missing row metadata or missing column yields null, so an absent language
        // column is skipped instead of raising an error.
        if (row == null || row.getRowMeta() == null || !row.getRowMeta().containsField(col)) {
            return null;
        }
        return row.getString(col);
    }

    private static String firstNotEmpty(String... values) {
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) {
                return v;
            }
        }
        return null;
    }
}
