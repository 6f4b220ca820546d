/*
 * Describes the fetch range of one dimension: its number and display name, how values are obtained
 * (`DataIntegrationGetValType`), and the member conditions that make up the range. The
 * two-argument constructor sets only the number and the type, so the name and the member
 * conditions stay null until they are set.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.List;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;

public class IntegrationRange{

    private String dimNumber;

    private String dimName;

    private DataIntegrationGetValType getValType;

    private List<MemberCondition> rangeMembers;

    public IntegrationRange() {}

    public IntegrationRange(String dimNumber, DataIntegrationGetValType getValType) {
        this.dimNumber = dimNumber;
        this.getValType = getValType;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public DataIntegrationGetValType getGetValType() {
        return getValType;
    }

    public void setGetValType(DataIntegrationGetValType getValType) {
        this.getValType = getValType;
    }

    /**
     * Has no lazy creation, so it returns null until `setRangeMembers` is called.
     */
    public List<MemberCondition> getRangeMembers() {
        return rangeMembers;
    }

    public void setRangeMembers(List<MemberCondition> rangeMembers) {
        this.rangeMembers = rangeMembers;
    }
}
