/*
 * Holds the mutable state of one central approval report bill: the model, year, version, data
 * type, report scheme and report entity it belongs to, the central plan sets still waiting and
 * already processed, its node and status, audit fields, and its entries and configs. Getters hand
 * out the stored collections themselves, so a caller that edits a returned list or set changes the
 * bill. Equality and hashing depend only on id.
 */
package kd.epm.eb.common.centralapproval;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 审批流程报表实体类
 *
 */
public class ApproveBill {
	// id
	private Long id = 0L;
	// 审批流程类型名
	private String name = null;
	// 单据编号
	private String billNo = null;
	// 体系
	private Long model = 0L;
	// 年
	private Long year = 0L;
	// 版本
	private Long version = 0L;
	// 数据类型
	private Long datatype = 0L;
	// 报表方案
	private Long reportScheme = 0L;
	// 报表协同实体 id
	private Long reportEntity = 0L;
	// 中央未提交表集合
    private Set<String> centralWaitPlan = null;
	// 中央已处理表集合
    private Map<Long, Set<String>> centralProcessPlan = null;
	// 当前中央审批节点
    private String curNode = null;
	// 审批状态
    private AppBillStatusEnum billStatus = null;
	// 创建人
    private Long creator = 0L;
	// 创建时间
    private Date createDate = null;
	// 修改人
    private Long modifier = 0L;
	// 修改时间
	private Date modifyDate = null;
	// 审核人
	private Long auditor = 0L;
	// 审核时间
	private Date auditDate = null;
	// 审批流程报表entry
	private List<ApproveBillEntry> approveBillEntries = new ArrayList<>(16);
    /**
     * Numeric references default to 0L rather than null, so unset values read as zero.
     */
    private Long bailadminorg = 0L;
	// 父审批表id
	private Long parentId = 0L;
	/**
	 * Defaults to false until set.
	 */
	private boolean mainbill;
	private Long centralorg = 0L;
	/**
	 * approvetypes and approveconfig start as empty collections, unlike centralWaitPlan and
	 * centralProcessPlan, which stay null until set.
	 */
	private Set<Long> approvetypes = new HashSet<>(16);
    /**
     * A new bill starts in the NO_APPROVE sub-status.
     */
    private AppBillSubStatusEnum subStatusEnum = AppBillSubStatusEnum.NO_APPROVE;
	private List<ApproveBillConfig> approveconfig = new ArrayList<>(16);

    // 分支流程标示字段 不为空时表示从该节点分支的流程
    private String splitnode;

    /**
     * Defaults to false until set.
     */
    private boolean hasSubitems;	//是否有子表

    public String getSplitnode() {
        return splitnode;
    }

    public void setSplitnode(String splitnode) {
        this.splitnode = splitnode;
    }

    public boolean isHasSubitems() {
        return hasSubitems;
    }

    public void setHasSubitems(boolean hasSubitems) {
        this.hasSubitems = hasSubitems;
    }

    public Long getBailadminorg() {
		return bailadminorg;
	}

	public void setBailadminorg(Long bailadminorg) {
		this.bailadminorg = bailadminorg;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public Long getCentralorg() {
		return centralorg;
	}

	public void setCentralorg(Long centralorg) {
		this.centralorg = centralorg;
	}

	/**
	 * Returns the stored list itself, so additions through it change this bill.
	 */
	public List<ApproveBillConfig> getApproveconfig() {
		return approveconfig;
	}

	public void setApproveconfig(List<ApproveBillConfig> approveconfig) {
		this.approveconfig = approveconfig;
	}

	public Set<Long> getApprovetypes() {
		return approvetypes;
	}

	public void setApprovetypes(Set<Long> approvetypes) {
		this.approvetypes = approvetypes;
	}

	public AppBillSubStatusEnum getSubStatusEnum() {
		return subStatusEnum;
	}

	public void setSubStatusEnum(AppBillSubStatusEnum subStatusEnum) {
		this.subStatusEnum = subStatusEnum;
	}

	/**
	 * Only id, name and billNo are set here; every other field keeps its declared default.
	 */
	public ApproveBill(Long id,String name,String billNo){
	    this.id=id;
	    this.name=name;
	    this.billNo=billNo;
    }

    public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getBillNo() {
		return billNo;
	}
	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
	public Long getModel() {
		return model;
	}
	public void setModel(Long model) {
		this.model = model;
	}
	public Long getYear() {
		return year;
	}
	public void setYear(Long year) {
		this.year = year;
	}
	public Long getVersion() {
		return version;
	}
	public void setVersion(Long version) {
		this.version = version;
	}
	public Long getDatatype() {
		return datatype;
	}
	public void setDatatype(Long datatype) {
		this.datatype = datatype;
	}
	public Long getReportScheme() {
		return reportScheme;
	}
	public void setReportScheme(Long reportscheme) {
		this.reportScheme = reportscheme;
	}
	public Long getReportEntity() {
		return reportEntity;
	}
	public void setReportEntity(Long reportEntity) {
		this.reportEntity = reportEntity;
	}
    /**
     * Returns null if never set, since this set has no default.
     */
    public Set<String> getCentralWaitPlan() {
        return centralWaitPlan;
    }
    public void setCentralWaitPlan(Set<String> centralWaitPlan) {
        this.centralWaitPlan = centralWaitPlan;
    }
    /**
     * Maps a Long key to a set of plan strings; null unless set.
     */
    public Map<Long, Set<String>> getCentralProcessPlan() {
        return centralProcessPlan;
    }
    public void setCentralProcessPlan(Map<Long, Set<String>> centralProcessPlan) {
        this.centralProcessPlan = centralProcessPlan;
    }
    public AppBillStatusEnum getBillStatus() {
        return billStatus;
    }
    public void setBillStatus(AppBillStatusEnum billStatus) {
        this.billStatus = billStatus;
    }
    public Long getCreator() {
        return creator;
    }
    public void setCreator(Long creator) {
        this.creator = creator;
    }
    public Date getCreateDate() {
        return createDate;
    }
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
    public Long getModifier() {
        return modifier;
    }
    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }
    public Date getModifyDate() {
        return modifyDate;
    }
    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
	public Long getAuditor() {
		return auditor;
	}
	public void setAuditor(Long auditor) {
		this.auditor = auditor;
	}
	public Date getAuditDate() {
		return auditDate;
	}
	public void setAuditDate(Date auditDate) {
		this.auditDate = auditDate;
	}

	/**
	 * Returns the live entry list; setApproveBillEntries replaces it by reference.
	 */
	public List<ApproveBillEntry> getApproveBillEntries() {
		return approveBillEntries;
	}
	public void setApproveBillEntries(List<ApproveBillEntry> approveBillEntries) {
		this.approveBillEntries = approveBillEntries;
	}
	public String getCurNode() {
		return curNode;
	}
	public void setCurNode(String curNode) {
		this.curNode = curNode;
	}

	public boolean isMainbill() {
		return mainbill;
	}

	public void setMainbill(boolean mainbill) {
		this.mainbill = mainbill;
	}

	/**
	 * Two bills are equal when their ids are equal, whatever their other fields; this bill's id
	 * must not be null, or the call throws.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ApproveBill){
			ApproveBill approveBill = (ApproveBill) obj;
			Long id = approveBill.getId();
			return this.id.equals(id);
		}
		return false;
	}

	/**
	 * Consistent with equals because it hashes only id. Changing id while the bill is in a
	 * hash-based collection leaves it filed under the old hash.
	 */
	@Override
	public int hashCode() {
		// A null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}
}
