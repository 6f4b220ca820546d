/* Stand-in for the Kingdee Cosmic platform class kd.bos.orm.query.hugein.HugeInConfig: the size from which the ORM
   treats an "in" list as huge (the platform switches to a temporary table there). The in-memory store has no limit of
   its own; callers use the number to split their id sets. Setting: system property orm.hugein.maxsize. */
package kd.bos.orm.query.hugein;

public final class HugeInConfig {

    private HugeInConfig() {
    }

    public static int inMaxSize() {
        return Integer.getInteger("orm.hugein.maxsize", 2000);
    }
}
