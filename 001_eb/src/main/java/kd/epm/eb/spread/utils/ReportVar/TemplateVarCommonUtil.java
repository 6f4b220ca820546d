/*
 * Passes the variable check on to the common module's class of the same name, with the same
 * arguments and the same result.
 */
package kd.epm.eb.spread.utils.ReportVar;

/**
 * 模板变量的判断（与公共模块的变量规则一致）
 */
public class TemplateVarCommonUtil {

    private TemplateVarCommonUtil() {
    }

    /**
     * 成员编码是否为该维度上的变量
     */
    public static boolean checkIsVar(String memberNumber, String dimNumber) {
        return kd.epm.eb.common.var.TemplateVarCommonUtil.checkIsVar(memberNumber, dimNumber);
    }
}
