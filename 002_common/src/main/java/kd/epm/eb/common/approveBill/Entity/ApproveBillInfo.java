/*
 * Carries one approval bill's header fields together with the set of template ids from its entry
 * rows. The DynamicObject constructor fills the header from a query row, and templates are added
 * separately through addTemplate, so several rows of the same bill fold into one object. The
 * no-argument constructor leaves every id at 0 and the central type at Normal for the setters to
 * fill. getStatus4Rpt turns the stored bill status into the report-process status through
 * ApproveBillQuery.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.approveBill.ApproveBillQuery;

/**
 * A view of one approval bill (eb_approvebill) with the templates of its entry rows.
 * Built from one query row of ApproveBillHelper's bill fields (one row per template) or filled by setters.
 */
public class ApproveBillInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id fields start at 0L rather than null; the row constructor overwrites them with the row's
     * values.
     */
    private Long fid = 0L;
    private String billNo;
    private String billStatus;
    private Long creatorId = 0L;
    private Long parentBillId = 0L;
    private Long orgId = 0L;
    private Long centralOrgId = 0L;
    private String auditNode;
    /**
     * Normal until set; the row constructor replaces it through CentralBillType.getByNumber, which
     * also falls back to Normal.
     */
    private CentralBillType centralBillType = CentralBillType.Normal;
    private String approveType;
    private Date createDate;
    private Long splitVersion = 0L;
    private Long periodId = 0L;
    /**
     * Period, version and data type ids have getters only, so only the row constructor sets them;
     * objects built through setters keep 0 here.
     */
    private Long versionId = 0L;
    private Long dataTypeId = 0L;
    /** report process the bill was opened from (set by the caller) */
    private Long sourceRptId = 0L;
    /**
     * Neither master nor subMitDim is read from the query row; both are filled only through their
     * setters.
     */
    private boolean master;
    private ApproveBillSubMitDim subMitDim;
    /**
     * Insertion-ordered and duplicate-free: adding the same template from several rows of one bill
     * keeps a single entry in first-seen order. The getter returns this live set.
     */
    private final Set<Long> templateIds = new LinkedHashSet<>(16);

    public ApproveBillInfo() {
    }

    /**
     * @param obj a row with the fields id, billno, billstatus, createrid, parentbillid, eborgid, centralorg.id,
     *            auditnode, centralbilltype, approvetype, createdate, splitversion, dim_period, dim_version, dim_datatype
     */
    public ApproveBillInfo(DynamicObject obj) {
        this.fid = obj.getLong("id");
        this.billNo = obj.getString("billno");
        this.billStatus = obj.getString("billstatus");
        this.creatorId = obj.getLong("createrid");
        this.parentBillId = obj.getLong("parentbillid");
        this.orgId = obj.getLong("eborgid");
        // Reads the id through the centralorg reference field rather than a plain column.
        this.centralOrgId = obj.getLong("centralorg.id");
        this.auditNode = obj.getString("auditnode");
        // A blank, null or unrecognised value becomes Normal, so this field is never null after
        // this constructor.
        this.centralBillType = CentralBillType.getByNumber(obj.getString("centralbilltype"));
        this.approveType = obj.getString("approvetype");
        this.createDate = obj.getDate("createdate");
        this.splitVersion = obj.getLong("splitversion");
        this.periodId = obj.getLong("dim_period");
        this.versionId = obj.getLong("dim_version");
        this.dataTypeId = obj.getLong("dim_datatype");
    }

    public void addTemplate(Long templateId) {
        // Null and 0 are skipped, so a row without a template adds nothing to the set.
        if (templateId != null && templateId != 0L) {
            templateIds.add(templateId);
        }
    }

    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    /**
     * Returns the same value as getFid.
     */
    public Long getBillId() {
        return fid;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /** The report-process status (fstatus) that the bill status stands for. */
    public String getStatus4Rpt() {
        // A null status is passed on as an empty string.
        return ApproveBillQuery.getInstance().switchBillStatus2Rpt(billStatus == null ? "" : billStatus);
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Long getParentBillId() {
        return parentBillId;
    }

    public void setParentBillId(Long parentBillId) {
        this.parentBillId = parentBillId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCentralOrgId() {
        return centralOrgId;
    }

    public void setCentralOrgId(Long centralOrgId) {
        this.centralOrgId = centralOrgId;
    }

    public String getAuditNode() {
        return auditNode;
    }

    public void setAuditNode(String auditNode) {
        this.auditNode = auditNode;
    }

    public CentralBillType getCentralBillType() {
        return centralBillType;
    }

    public void setCentralBillType(CentralBillType centralBillType) {
        this.centralBillType = centralBillType;
    }

    public String getApproveType() {
        return approveType;
    }

    public void setApproveType(String approveType) {
        this.approveType = approveType;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getSplitVersion() {
        return splitVersion;
    }

    public void setSplitVersion(Long splitVersion) {
        this.splitVersion = splitVersion;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getSourceRptId() {
        return sourceRptId;
    }

    public void setSourceRptId(Long sourceRptId) {
        this.sourceRptId = sourceRptId;
    }

    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public ApproveBillSubMitDim getSubMitDim() {
        return subMitDim;
    }

    public void setSubMitDim(ApproveBillSubMitDim subMitDim) {
        this.subMitDim = subMitDim;
    }
}
