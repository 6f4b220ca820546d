/*
 * Static helper that decides whether two members overlap for permissions: it checks id equality
 * first, then ancestry, limited by each side's contain-children flag.
 */
package kd.epm.eb.common.permission;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 成员权限工具
 */
public class DimMembPermUtil {

    private DimMembPermUtil() {
    }

    /**
     * 两个成员是否有包含关系：同一成员；或一方的权限包含下级且另一方是其下级
     */
    public static boolean checkMembersContains(Member member1, Member member2, boolean containChild1, boolean containChild2) {
        if (member1 == null || member2 == null) {
            return false;
        }
        if (IDUtils.equals(member1.getId(), member2.getId())) {
            return true;
        }
        // Example: if member1 is a parent of member2, the result is true only when containChild1
        // is set; containChild2 alone does not help.
        return (containChild1 && isAncestor(member1, member2)) || (containChild2 && isAncestor(member2, member1));
    }

    /** ancestor 是否 member 的上级 */
    private static boolean isAncestor(Member ancestor, Member member) {
        // The trailing ! keeps ancestor A!B from matching A!BC; if long numbers are missing or do
        // not match, the dimension's parent list is searched by id.
        if (ancestor.getLongNumber() != null && member.getLongNumber() != null
                && member.getLongNumber().startsWith(ancestor.getLongNumber() + "!")) {
            return true;
        }
        if (member.getDimension() == null) {
            return false;
        }
        for (Member parent : member.getDimension().getParents(member)) {
            if (IDUtils.equals(parent.getId(), ancestor.getId())) {
                return true;
            }
        }
        return false;
    }
}
