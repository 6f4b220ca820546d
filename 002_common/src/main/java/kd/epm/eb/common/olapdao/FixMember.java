/*
 * Pairs a dimension number with one member number as a plain serializable holder.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * 固定维度成员：写入或计算时该维度统一取这个成员
 */
public class FixMember implements Serializable {

    private static final long serialVersionUID = -1203744985137208411L;

    private String dimNumber;
    private String memberNumber;

    public FixMember() {
    }

    public FixMember(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    @Override
    public String toString() {
        // Gives dim=member, for example Entity=E01, or "null" for an unset part.
        return dimNumber + "=" + memberNumber;
    }
}
