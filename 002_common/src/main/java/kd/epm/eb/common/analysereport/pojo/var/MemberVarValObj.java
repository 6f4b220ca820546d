/*
 * Serializable pairing of a member variable, identified by id and number, with the id of the
 * member chosen as its value. It carries no logic, and values pass through unchanged.
 */
package kd.epm.eb.common.analysereport.pojo.var;

import java.io.Serializable;

/**
 * A member variable of an analysis report with the member chosen as its value.
 */
public class MemberVarValObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long varId;
    private String varNum;
    private Long varValId;

    public MemberVarValObj() {
    }

    /**
     * Fills all three fields in one step; the no-argument constructor with setters serves
     * deserialisers.
     */
    public MemberVarValObj(Long varId, String varNum, Long varValId) {
        this.varId = varId;
        this.varNum = varNum;
        this.varValId = varValId;
    }

    public Long getVarId() {
        return varId;
    }

    public void setVarId(Long varId) {
        this.varId = varId;
    }

    public String getVarNum() {
        return varNum;
    }

    public void setVarNum(String varNum) {
        this.varNum = varNum;
    }

    public Long getVarValId() {
        return varValId;
    }

    public void setVarValId(Long varValId) {
        this.varValId = varValId;
    }
}
