package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * Editor control type of a rule-function parameter item.
 */
public enum FunctionItemTypeEnum {
    /** F7 选择后显示文本 */
    F7TEXT("f7text"),
    /** 整数 */
    NUMBER("number"),
    /** 复选框 */
    CHECKBOX("checkbox"),
    /** 下拉列表 */
    LIST("list"),
    /** 小数 */
    DECIMAL("decimal"),
    /** 固定文本 */
    LABEL("label"),
    /** 单据体 */
    ENTITY("entity"),
    /** 文本 */
    TEXT("text"),
    ;

    private final String type;

    FunctionItemTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
