/*
 * Flattens a cached member into plain serializable fields: of copies the dimension number, id,
 * number and name, and the setters let callers fill one by hand.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 成员信息（维度、id、编码、名称）
 */
public class MemberPojo implements Serializable {

    private static final long serialVersionUID = 6652309847722176010L;

    private String dimensionNumberString;
    private Long memberIdLong;
    private String memberNumberString;
    private String memberNameString;

    /**
     * A null member gives an empty pojo rather than null, so callers need not null-check the
     * result.
     */
    public static MemberPojo of(Member member) {
        MemberPojo pojo = new MemberPojo();
        if (member != null) {
            // A member without a dimension gets a null dimension number instead of failing.
            pojo.setDimensionNumberString(member.getDimension() == null ? null : member.getDimension().getNumber());
            pojo.setMemberIdLong(member.getId());
            pojo.setMemberNumberString(member.getNumber());
            pojo.setMemberNameString(member.getName());
        }
        return pojo;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public void setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
    }

    public String getMemberNameString() {
        return memberNameString;
    }

    public void setMemberNameString(String memberNameString) {
        this.memberNameString = memberNameString;
    }
}
