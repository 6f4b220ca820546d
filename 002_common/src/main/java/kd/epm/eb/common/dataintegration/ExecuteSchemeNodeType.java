/*
 * Classifies execution-scheme tree nodes by string code. getTypeByVal scans the constants in
 * declaration order and returns OTHER for null or unrecognized codes, so callers always receive a
 * non-null type.
 */
package kd.epm.eb.common.dataintegration;

public enum ExecuteSchemeNodeType {

    /**
     * 根节点
     */
    ROOT("root"),
    /**
     * 模型节点
     */
    BIZMODEL("bizModel"),
    /**
     * 默认
     */
    DEFAULT("default"),
    /**
     * 其他，未匹配的值也归为此类型
     */
    OTHER("other");

    private final String val;

    ExecuteSchemeNodeType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    public static ExecuteSchemeNodeType getTypeByVal(String val) {
        for (ExecuteSchemeNodeType value : ExecuteSchemeNodeType.values()) {
            if (value.getVal().equals(val)) {
                return value;
            }
        }
        return ExecuteSchemeNodeType.OTHER;
    }
}
