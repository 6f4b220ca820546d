/*
 * Groups enums used for dynamic UI creation; FieldItemType lists the value kinds a dynamic field
 * can take.
 */
package kd.epm.eb.common;

/**
 * 动态创建界面元素时使用的类型
 */
public class DynamicCreate {

    private DynamicCreate() {
    }

    /** 动态字段的类型 */
    public enum FieldItemType {
        TEXT,
        BASEDATA,
        MULBASEDATA,
        NUMBER,
        DATE,
        BOOLEAN,
        COMBO
    }
}
