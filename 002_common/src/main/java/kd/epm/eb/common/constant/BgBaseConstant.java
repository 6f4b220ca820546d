/*
 * Holds the shared route to the EPM database for data access.
 */
package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * 基础常量
 */
public class BgBaseConstant {

    /** EPM 的数据库路由 */
    public static final DBRoute epm = DBRoute.of("epm");

    private BgBaseConstant() {
    }
}
