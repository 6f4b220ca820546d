/*
 * Reads the app id from a form view's show parameter, returning null when either the view or its
 * show parameter is missing.
 */
package kd.epm.eb.common.utils;

import kd.bos.form.IFormView;

/**
 * 应用信息
 */
public class AppUtil {

    private AppUtil() {
    }

    /** 页面所属应用，页面为空时为 null */
    public static String getAppId(IFormView view) {
        if (view == null || view.getFormShowParameter() == null) {
            return null;
        }
        return view.getFormShowParameter().getAppId();
    }
}
