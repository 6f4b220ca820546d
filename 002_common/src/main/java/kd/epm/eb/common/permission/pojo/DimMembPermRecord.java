/*
 * Groups the permission rows for one save under a permission group, DATA by default; rows are
 * keyed by row number and kept in insertion order.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * 待保存的成员权限设置：行号 -> 各维度的取值（按维度顺序）
 */
public class DimMembPermRecord implements Serializable {

    private static final long serialVersionUID = 6634218896404811273L;

    private PermGroupEnum permGrop = PermGroupEnum.DATA;
    private final Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = new LinkedHashMap<>(16);

    public PermGroupEnum getPermGrop() {
        return permGrop;
    }

    public void setPermGrop(PermGroupEnum permGrop) {
        this.permGrop = permGrop;
    }

    /**
     * The map is final and returned live, so callers fill it through this getter.
     */
    public Map<Integer, DimMembPermDetailRecord[]> getAllDetailRecords() {
        return allDetailRecords;
    }
}
