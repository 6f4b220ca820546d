/*
 * One dimension cell of a permission row: an id, whether that id is a member or a custom attribute
 * value, and the permission byte.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;

/**
 * 权限设置行中一个维度的取值：成员（或自定义属性值）和权限值
 */
public class DimMembPermDetailRecord implements Serializable {

    private static final long serialVersionUID = -1573000246124091136L;

    /** 成员id；不是成员时为自定义属性值id */
    private Long memberId;
    /** 是否成员 */
    private boolean member = true;
    /** 权限位 */
    private byte permVal;

    /**
     * The no-argument form leaves the id null, member true and permVal 0, so no permission bit is
     * set.
     */
    public DimMembPermDetailRecord() {
    }

    public DimMembPermDetailRecord(Long memberId, boolean member, byte permVal) {
        this.memberId = memberId;
        this.member = member;
        this.permVal = permVal;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public byte getPermVal() {
        return permVal;
    }

    public void setPermVal(byte permVal) {
        this.permVal = permVal;
    }
}
