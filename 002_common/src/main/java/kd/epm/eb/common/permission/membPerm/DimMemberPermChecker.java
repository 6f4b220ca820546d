/*
 * Collects the permitted member ids for each dimension, then checks a member combination against
 * them; with nothing collected, every combination passes.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 成员组合权限检查：各受控维度的成员都在有权限的成员中
 */
public class DimMemberPermChecker {

    /** 维度编码 -> 有权限的成员id；维度不在其中表示不受控 */
    private final Map<String, Set<Long>> permMembers = new HashMap<>(8);

    public void addDimension(String dimNumber, Set<Long> memberIds) {
        // A null set is ignored and leaves the dimension uncontrolled, while an empty set denies
        // every member of it.
        if (memberIds != null) {
            permMembers.put(dimNumber, memberIds);
        }
    }

    /** 所有维度都不受控（管理员） */
    public boolean hasAllPerm() {
        return permMembers.isEmpty();
    }

    public boolean check(Map<String, MemberItem> memberGroup) {
        if (hasAllPerm() || memberGroup == null) {
            return true;
        }
        for (Map.Entry<String, MemberItem> entry : memberGroup.entrySet()) {
            MemberItem item = entry.getValue();
            // Null or unchecked items are skipped, and so are dimensions with no registered set.
            if (item == null || !item.isCheck()) {
                continue;
            }
            Set<Long> ids = permMembers.get(entry.getKey());
            if (ids != null && !ids.contains(item.getMemberId())) {
                return false;
            }
        }
        return true;
    }
}
