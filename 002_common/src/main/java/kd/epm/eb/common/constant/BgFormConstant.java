/*
 * Re-exports the same EPM route object under the name DBROUTE.
 */
package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * 表单常量
 */
public class BgFormConstant {

    public static final DBRoute DBROUTE = BgBaseConstant.epm;

    private BgFormConstant() {
    }
}
