/*
 * Serializable holder of a dimension-to-member-ids map, insertion-ordered by default; the setter
 * stores the map as given, null included.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 组合权限：维度编码 -> 有权限的成员id
 */
public class PermDimGroup implements Serializable {

    private static final long serialVersionUID = -4812035587114529102L;

    private Map<String, Set<Long>> dimMembers = new LinkedHashMap<>(4);

    public Map<String, Set<Long>> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, Set<Long>> dimMembers) {
        this.dimMembers = dimMembers;
    }
}
