package kd.epm.eb.common.centralapproval;

import java.util.Date;

/**
 * 审批流程 审批记录类
 *
 */
public class ApproveRecordEntry {
	// id
	private Long id = 0L;
	// 数据表集合
	private String plans;
	// 审核人员
	private Long approver = 0L;
	// 所属组织
	private Long adminOrg = 0L;
	// 审核节点
	private String approveNode;
	// 审核节点编号
    private String approveNodeNumber;
	// 审核状态
	private String approveStatus;

	/**
	 * billNo and the name strings stay null until set, while id, approver and adminOrg default to
	 * 0L.
	 */
	private String billNo;

	/**
	 * The accessors keep the field's spelling amdinOrgName, so any mapping by property name must
	 * use that spelling.
	 */
	public String getAmdinOrgName() {
		return amdinOrgName;
	}

	public void setAmdinOrgName(String amdinOrgName) {
		this.amdinOrgName = amdinOrgName;
	}

	private String amdinOrgName;
    public String getApproveNodeNumber() {
        return approveNodeNumber;
    }

    public void setApproveNodeNumber(String approveNodeNumber) {
        this.approveNodeNumber = approveNodeNumber;
    }

    // 审核时间
    private Date approveDate = null;

    /**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}
	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billno) {
		this.billNo = billno;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * All data tables are held in one String here rather than in a collection.
	 */
	public String getPlans() {
		return plans;
	}

	public void setPlans(String plans) {
		this.plans = plans;
	}

	/**
	 * @return the approver
	 */
	public Long getApprover() {
		return approver;
	}

	/**
	 * @param approver
	 *            the approver to set
	 */
	public void setApprover(Long approver) {
		this.approver = approver;
	}

	/**
	 * @return the adminOrg
	 */
	public Long getAdminOrg() {
		return adminOrg;
	}

	/**
	 * @param adminOrg
	 *            the adminOrg to set
	 */
	public void setAdminOrg(Long adminOrg) {
		this.adminOrg = adminOrg;
	}

	/**
	 * @return the approveNode
	 */
	public String getApproveNode() {
		return approveNode;
	}

	/**
	 * @param approveNode
	 *            the approveNode to set
	 */
	public void setApproveNode(String approveNode) {
		this.approveNode = approveNode;
	}

	/**
	 * @return the approveStatus
	 */
	public String getApproveStatus() {
		return approveStatus;
	}

	/**
	 * @param approveStatus
	 *            the approveStatus to set
	 */
	public void setApproveStatus(String approveStatus) {
		this.approveStatus = approveStatus;
	}

	/**
	 * @return the approveDate
	 */
	public Date getApproveDate() {
		return approveDate;
	}

	/**
	 * @param approveDate
	 *            the approveDate to set
	 */
	public void setApproveDate(Date approveDate) {
		this.approveDate = approveDate;
	}
}
