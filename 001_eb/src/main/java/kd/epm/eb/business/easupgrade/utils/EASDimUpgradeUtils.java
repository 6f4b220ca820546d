/*
 * Converts an EAS table name to the name of its local copy and back, and tells whether a field
 * name is a custom dimension column. getEasTable reverses getSyncTable for names that getSyncTable
 * builds.
 */
package kd.epm.eb.business.easupgrade.utils;

import java.util.regex.Pattern;

/**
 * EAS 维度升级工具：EAS 表在本地（epm 库）的同步副本命名、自定义维度字段判断。
 */
public class EASDimUpgradeUtils {

    /**
     * 本地同步表前缀，表名 = 前缀 + EAS表名 + "_" + EAS数据源id
     */
    public static final String SYNC_TABLE_PREFIX = "t_eb_eassync_";

    /**
     * EAS 预算数据表里的自定义维度字段：f1、f2...（科目在 f2）
     */
    private static final Pattern CUSTOM_DIM = Pattern.compile("(?i)f?\\d+");

    private EASDimUpgradeUtils() {
    }

    /**
     * EAS 表在本地的同步表名
     */
    public static String getSyncTable(long easdbid, String easTable) {
        // The name is trimmed and lower-cased, so easdbid 12 and " T_BD_Account " give
        // t_eb_eassync_t_bd_account_12.
        if (easTable == null || easTable.trim().isEmpty()) {
            throw new IllegalArgumentException("easTable is empty");
        }
        return SYNC_TABLE_PREFIX + easTable.trim().toLowerCase() + "_" + easdbid;
    }

    /**
     * 本地同步表名还原为 EAS 表名；不是同步表时原样返回
     */
    public static String getEasTable(String syncTable) {
        String t = syncTable == null ? "" : syncTable.trim().toLowerCase();
        if (!t.startsWith(SYNC_TABLE_PREFIX)) {
            return syncTable;
        }
        t = t.substring(SYNC_TABLE_PREFIX.length());
        // The data source id is split off at the last underscore, so underscores inside the EAS
        // name are kept; the result is upper-cased, e.g. T_BD_ACCOUNT.
        int idx = t.lastIndexOf('_');
        if (idx > 0) {
            t = t.substring(0, idx);
        }
        return t.toUpperCase();
    }

    /**
     * 是否为自定义维度字段
     */
    public static boolean isCustomDim(String field) {
        // After trimming, the name must be an optional f or F followed only by digits, so "f2",
        // "F10" and "3" match but "f" and "f2a" do not.
        return field != null && CUSTOM_DIM.matcher(field.trim()).matches();
    }
}
