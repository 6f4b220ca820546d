/* Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.DBServiceHelper: ids from the global id sequence
   of kd.bos.db.DB. */
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    /** A new id as text (a global long id). */
    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }
}
