/*
 * Immutable pairing of a member id with a flag that says whether the permission check should
 * consider it; the checker skips items whose flag is false.
 */
package kd.epm.eb.common.permission.membPerm;

import java.io.Serializable;

/**
 * 权限检查的一个维度成员
 */
public class MemberItem implements Serializable {

    private static final long serialVersionUID = 6009918342451327702L;

    /** 是否需要检查该成员 */
    private final boolean check;
    private final Long memberId;

    public MemberItem(boolean check, Long memberId) {
        this.check = check;
        this.memberId = memberId;
    }

    public boolean isCheck() {
        return check;
    }

    public Long getMemberId() {
        return memberId;
    }
}
