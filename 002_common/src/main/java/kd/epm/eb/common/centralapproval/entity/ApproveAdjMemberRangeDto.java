/*
 * Describes the member range of one dimension in an approval-adjustment scheme as a serializable
 * bean. rangeType chooses whether dimMemLevel or the members list defines the range; members and
 * budgetEntityBaseEntityData are lists of string maps, one map per member or record. Both lists
 * start empty, but their setters store whatever is passed, null included, so readers should allow
 * for null after a set.
 */
package kd.epm.eb.common.centralapproval.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;

/**
 * Member range of one dimension in an approval-adjustment scheme: range kind (level or members), dimension kind,
 * level, members (maps with number/name), and for orgs the budget-entity base data and the field to show.
 */
public class ApproveAdjMemberRangeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * RangeTypeEnum is nested in ApproveAdjDimTypeEnum; nothing here checks that the level or the
     * member list agrees with the chosen range type.
     */
    private ApproveAdjDimTypeEnum.RangeTypeEnum rangeType;
    private ApproveAdjDimTypeEnum dimType;
    /**
     * Starts as an empty list so a range with no members reads as empty rather than null.
     */
    private List<Map<String, String>> members = new ArrayList<>(8);
    /**
     * The level is kept as a String, not a number.
     */
    private String dimMemLevel;
    private String dimName;
    /**
     * Like members, starts empty and its setter does not guard against null.
     */
    private List<Map<String, String>> budgetEntityBaseEntityData = new ArrayList<>(4);
    private String orgReferenceField;
    private String billTypeName;

    public ApproveAdjDimTypeEnum.RangeTypeEnum getRangeType() {
        return rangeType;
    }

    public void setRangeType(ApproveAdjDimTypeEnum.RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    public ApproveAdjDimTypeEnum getDimType() {
        return dimType;
    }

    public void setDimType(ApproveAdjDimTypeEnum dimType) {
        this.dimType = dimType;
    }

    public List<Map<String, String>> getMembers() {
        return members;
    }

    public void setMembers(List<Map<String, String>> members) {
        this.members = members;
    }

    public String getDimMemLevel() {
        return dimMemLevel;
    }

    public void setDimMemLevel(String dimMemLevel) {
        this.dimMemLevel = dimMemLevel;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public List<Map<String, String>> getBudgetEntityBaseEntityData() {
        return budgetEntityBaseEntityData;
    }

    public void setBudgetEntityBaseEntityData(List<Map<String, String>> budgetEntityBaseEntityData) {
        this.budgetEntityBaseEntityData = budgetEntityBaseEntityData;
    }

    public String getOrgReferenceField() {
        return orgReferenceField;
    }

    public void setOrgReferenceField(String orgReferenceField) {
        this.orgReferenceField = orgReferenceField;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

    public void setBillTypeName(String billTypeName) {
        this.billTypeName = billTypeName;
    }
}
