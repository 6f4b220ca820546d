/*
 * Reads two boolean flags from a form's custom show parameters.
 */
package kd.epm.eb.common.utils;

import kd.bos.form.IFormView;

/**
 * 新预算应用判断：由页面参数标识（isNewEbApp / isSpecialBGRPApp）
 */
public class NewEbAppUtil {

    public static final String PARAM_NEW_EB_APP = "isNewEbApp";
    public static final String PARAM_SPECIAL_BGRP_APP = "isSpecialBGRPApp";

    private NewEbAppUtil() {
    }

    private static boolean isTrue(IFormView view, String key) {
        if (view == null || view.getFormShowParameter() == null) {
            return false;
        }
        Object value = view.getFormShowParameter().getCustomParam(key);
        // Only "true" in any letter case, or "1", counts as set, so Boolean.TRUE also passes
        // through its text. A missing view, parameter or value reads as false.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public static boolean isNewEbApp(IFormView view) {
        return isTrue(view, PARAM_NEW_EB_APP);
    }

    public static boolean isSpecialBGRPApp(IFormView view) {
        return isTrue(view, PARAM_SPECIAL_BGRP_APP);
    }
}
