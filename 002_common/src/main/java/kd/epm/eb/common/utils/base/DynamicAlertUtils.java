/*
 * Shows a modal "eb_errorinfo" form built from an alert object. The title becomes both the caption
 * and a custom parameter, and the operation type and message are joined into one error line.
 */
package kd.epm.eb.common.utils.base;

import java.util.Collections;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.DynamicAlertPojo;

/**
 * 页面提示：以错误信息表单（eb_errorinfo）弹出标题、操作类型和信息
 */
public class DynamicAlertUtils {

    private DynamicAlertUtils() {
    }

    public static void openDynamicAlert(IFormView view, DynamicAlertPojo alert) {
        // Returns silently when there is nothing to show or nowhere to show it.
        if (view == null || alert == null) {
            return;
        }
        StringBuilder message = new StringBuilder();
        if (alert.getOperationTypeString() != null) {
            message.append(alert.getOperationTypeString());
        }
        if (alert.getMessageString() != null) {
            // The full-width colon is added only when an operation type came first. An operation
            // "Save" with message "failed" gives "Save：failed", while a message alone is used as
            // is.
            message.append(message.length() > 0 ? "：" : "").append(alert.getMessageString());
        }
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("eb_errorinfo");
        // The form receives the text as a single-element list under "errorInfo".
        showParam.setCustomParam("errorInfo", Collections.singletonList(message.toString()));
        showParam.setCustomParam("title", alert.getTitleString());
        showParam.setCaption(alert.getTitleString());
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParam);
    }
}
