/*
 * Builds localized budget-control error texts and throws them as ControlException. Each static
 * error method loads its text through ResManager under its own key in the epm-eb-common project
 * and throws at once, so a call never returns normally. requestBudget is the only one that returns
 * its text instead of throwing.
 */
package kd.epm.eb.common.resource;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 预算控制的错误
 */
public class ControlException extends KDBizException {

    private static final long serialVersionUID = -4316985032021164430L;

    public ControlException(String message) {
        super(message);
    }

    private static String text(String text, String key, Object... args) {
        // With no arguments the plain text is loaded. With arguments, loadResFormat fills the %1
        // placeholder.
        return args.length == 0 ? ResManager.loadKDString(text, key, "epm-eb-common")
                : ResManager.loadResFormat(text, key, "epm-eb-common", args);
    }

    public static void errorNullControlScheme() {
        throw new ControlException(text("预算控制方案为空。", "ControlException_0"));
    }

    public static void notDimensionMapping() {
        throw new ControlException(text("预算控制方案的维度没有设置映射。", "ControlException_1"));
    }

    public static void errorControlSchemeCondition(String condition) {
        // String.valueOf turns a null condition into the text "null", so formatting still gets a
        // value.
        throw new ControlException(text("预算控制方案的条件不正确：%1", "ControlException_2", String.valueOf(condition)));
    }

    public static void errorBizModel() {
        throw new ControlException(text("预算控制的业务模型不存在。", "ControlException_3"));
    }

    public static void errorMappingMemberNull(String dimNumber) {
        throw new ControlException(text("维度%1的映射成员为空。", "ControlException_4", dimNumber));
    }

    public static void errorReviewOccClosed() {
        throw new ControlException(text("预占已关闭，不能再次执行。", "ControlException_5"));
    }

    public static void errorAmountCheck() {
        throw new ControlException(text("核销金额超过了可核销的金额。", "ControlException_6"));
    }

    public static void errordeleteWriteoffs() {
        throw new ControlException(text("存在核销记录，不能删除。", "ControlException_7"));
    }

    public static void erorrOther(String message) {
        throw new ControlException(text("预算控制异常：%1", "ControlException_8", String.valueOf(message)));
    }

    public static void erorrOther(Throwable e) {
        // The throwable's message fills %1 and the throwable is kept as the cause, so its stack
        // trace stays attached. A null throwable gives an empty message and no cause.
        ControlException ex = new ControlException(text("预算控制异常：%1", "ControlException_8",
                e == null ? "" : String.valueOf(e.getMessage())));
        if (e != null) {
            ex.initCause(e);
        }
        throw ex;
    }

    /** 申请预算的提示文本 */
    public static String requestBudget(String message) {
        return text("申请预算：%1", "ControlException_9", message == null ? "" : message);
    }
}
