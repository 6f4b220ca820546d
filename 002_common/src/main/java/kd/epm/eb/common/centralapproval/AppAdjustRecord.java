/*
 * Records one row's adjustments in a central approval. It holds the approval bill and model it
 * belongs to, the current plans, central scheme and adjustment type, and the row's dimension
 * members, both as a list and as a string-to-Long map. It also holds one AdjustRecordColInfo per
 * custom column, plus the approver, department, approval time, reject bill number and flow node.
 * An instance is built with one of two constructors and then completed through setters, with no
 * logic of its own.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * description: 集中审批调整记录
 *
 */
public class AppAdjustRecord implements Serializable {

    /**
     * Changing this value breaks the deserialization of records serialized earlier.
     */
    private static final long serialVersionUID = -1165184791266090693L;


    // 审批单据标识
    private String approveBill;

    // 模型
    private Long model = 0L;

    // 模板
    private Long template = 0L;

    // 行上维度成员集合
    private List<String> dimMembers = new ArrayList<>(16);

    // 维度成员映射
    private Map<String, Long> dimMemberMap = new HashMap<>(16);

    // 当前计划
    private String curPlans;
    // 当前集中方案
    private String curCentralScheme;
    // 调整类型
    private String adjustType;


    // 行上自定义列数据调整信息
    private List<AdjustRecordColInfo> colDataInfos = new ArrayList<>(16);

    // 审批人
    private Long approver = 0L;

    // 审批人主职部门
    private Long org = 0L;

    // 审批时间
    private Date approveTime = null;

    //驳回调整单号
    private String rejectBillNo;

    //调整流程节点编码
    private String nodeNumber;

    //调整流程节点名称
    private String nodeName;

    /**
     * Sets only the bill and model. Template, approver and org stay 0L, approveTime stays null,
     * and the string fields stay null. A null model replaces the 0L default.
     */
    public AppAdjustRecord(String approveBill, Long model) {
        this.approveBill = approveBill;
        this.model = model;
    }

    /**
     * Adds plans, central scheme, adjustment type and reject bill number to the short form.
     * Template, approver and org still default to 0L, and the node number and name stay null until
     * set.
     */
    public AppAdjustRecord(String approveBill, Long model, String curPlans, String curCentralScheme, String adjustType,String rejectBillNo) {
        this.approveBill = approveBill;
        this.model = model;
        this.curPlans = curPlans;
        this.curCentralScheme = curCentralScheme;
        this.adjustType = adjustType;
        this.rejectBillNo = rejectBillNo;
    }

    public String getApproveBill() {
        return approveBill;
    }

    public void setApproveBill(String approveBill) {
        this.approveBill = approveBill;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public List<String> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(List<String> dimMembers) {
        this.dimMembers = dimMembers;
    }

    /**
     * Returns the live list, so callers can add column entries to it directly.
     */
    public List<AdjustRecordColInfo> getColDataInfos() {
        return colDataInfos;
    }

    public void setColDataInfos(List<AdjustRecordColInfo> colDataInfos) {
        this.colDataInfos = colDataInfos;
    }

    public Long getApprover() {
        return approver;
    }

    public void setApprover(Long approver) {
        this.approver = approver;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Date getApproveTime() {
        return approveTime;
    }

    public void setApproveTime(Date approveTime) {
        this.approveTime = approveTime;
    }

    public String getCurPlans() {
        return curPlans;
    }

    public void setCurPlans(String curPlans) {
        this.curPlans = curPlans;
    }

    public String getCurCentralScheme() {
        return curCentralScheme;
    }

    public void setCurCentralScheme(String curCentralScheme) {
        this.curCentralScheme = curCentralScheme;
    }

    public String getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(String adjustType) {
        this.adjustType = adjustType;
    }

    /**
     * Returns the stored map itself, so changes made through it update this record.
     */
    public Map<String, Long> getDimMemberMap() {
        return dimMemberMap;
    }

    public void setDimMemberMap(Map<String, Long> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }

    public String getRejectBillNo() {
        return rejectBillNo;
    }

    public void setRejectBillNo(String rejectBillNo) {
        this.rejectBillNo = rejectBillNo;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(String nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }
}
