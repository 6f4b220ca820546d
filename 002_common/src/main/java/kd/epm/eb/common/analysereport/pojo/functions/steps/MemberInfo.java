/*
 * Serializable holder of one chosen member's id, number and name. The no-argument constructor and
 * setters let a deserialiser fill it field by field.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.io.Serializable;

/**
 * A member chosen in a member range of a function's member filter.
 */
public class MemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long membId;
    private String membNum;
    private String membName;

    public MemberInfo() {
    }

    /**
     * Sets all three fields at once; nothing is validated, so any of them may be null.
     */
    public MemberInfo(Long membId, String membNum, String membName) {
        this.membId = membId;
        this.membNum = membNum;
        this.membName = membName;
    }

    public Long getMembId() {
        return membId;
    }

    public void setMembId(Long membId) {
        this.membId = membId;
    }

    public String getMembNum() {
        return membNum;
    }

    public void setMembNum(String membNum) {
        this.membNum = membNum;
    }

    public String getMembName() {
        return membName;
    }

    public void setMembName(String membName) {
        this.membName = membName;
    }
}
