/*
 * Serializable holder for one user's approval record: user id, approving org, node name, record
 * id, classification, bill number, approval date and a set of plan codes. The plan codes can be
 * swapped out whole with setPlanCodeSet or grown with the two add methods, which write into
 * whatever set is held at the time.
 */
package kd.epm.eb.business.rejectbill.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class RejectUserDto implements Serializable {

    private Long userId;

    private String approveOrg;

    private String approveNodeName;

    private Long approveRecordId;

    private String approveClassify;

    private String billNo;

    private Date approveDate;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getApproveRecordId() {
        return approveRecordId;
    }

    public void setApproveRecordId(Long approveRecordId) {
        this.approveRecordId = approveRecordId;
    }

    /**
     * Starts as an empty HashSet, so both add methods work before any setter call, and a code
     * added twice is stored once; after setPlanCodeSet(null) both add methods throw
     * NullPointerException.
     */
    private Set<String> planCodeSet =  new HashSet<>(16);


    public Set<String> getPlanCodeSet() {
        return planCodeSet;
    }

    /**
     * Stores the caller's set itself, so later add calls also change that set.
     */
    public void setPlanCodeSet(Set<String> planCodeSet) {
        this.planCodeSet = planCodeSet;
    }

    /**
     * Merges into the current set rather than replacing it; a null argument makes addAll throw
     * NullPointerException.
     */
    public void addaAllPlanCodeSet(Set<String> planCodeSet) {
        this.planCodeSet.addAll(planCodeSet);
    }

    public void addPlanCodeSet(String planCode) {
        this.planCodeSet.add(planCode);
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getApproveOrg() {
        return approveOrg;
    }

    public void setApproveOrg(String approveOrg) {
        this.approveOrg = approveOrg;
    }

    public String getApproveNodeName() {
        return approveNodeName;
    }

    public void setApproveNodeName(String approveNodeName) {
        this.approveNodeName = approveNodeName;
    }

    public String getApproveClassify() {
        return approveClassify;
    }

    public void setApproveClassify(String approveClassify) {
        this.approveClassify = approveClassify;
    }

    public Date getApproveDate() {
        return approveDate;
    }

    public void setApproveDate(Date approveDate) {
        this.approveDate = approveDate;
    }
}
