/*
 * Tells whether a member number is a template variable: it must start with @, and a dimension
 * number must be given.
 */
package kd.epm.eb.common.var;

/**
 * 模板变量判断
 */
public class TemplateVarCommonUtil {

    /** 变量编码的前缀 */
    public static final String VAR_PREFIX = "@";

    private TemplateVarCommonUtil() {
    }

    /** 成员编码是否为变量（以 @ 开头，如 @BaseY、@NextY） */
    public static boolean checkIsVar(String number, String dimNumber) {
        return number != null && number.startsWith(VAR_PREFIX) && dimNumber != null;
    }
}
