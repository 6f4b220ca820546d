/*
 * Maps a fact-table field role to its column name; only the money column exists.
 */
package kd.epm.eb.common.enums;

/**
 * 事实表字段定义
 */
public enum FacTabFieldDefEnum {
    FIELD_MONEY("FMONEY");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
