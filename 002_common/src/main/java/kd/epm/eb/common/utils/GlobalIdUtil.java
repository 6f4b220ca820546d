/*
 * Hands out unique ids from the platform's global generators: one long, an array of longs drawn
 * one at a time, or a string id.
 */
package kd.epm.eb.common.utils;

import kd.bos.db.DB;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 全局唯一id
 */
public class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        // A negative count yields an empty array rather than an exception.
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = DB.genGlobalLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return DBServiceHelper.genStringId();
    }
}
