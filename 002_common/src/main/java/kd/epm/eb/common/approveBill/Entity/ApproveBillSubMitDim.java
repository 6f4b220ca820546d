/*
 * Groups the dimension values under which an approval bill was submitted so they can travel with
 * ApproveBillInfo. It is serializable and has no behaviour beyond accessors and a toString that
 * lists every field.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The dimensions under which an approval bill was submitted: model, submit org, period/datatype/version, org view,
 * business model, templates, selected org and commit type.
 */
public class ApproveBillSubMitDim implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All ids are boxed and start as null, unlike the 0 defaults of ApproveBillInfo, so callers
     * must check for null before unboxing.
     */
    private Long modelId;
    private Long orgId;
    private Long dataTypeId;
    private Long versionId;
    private Long yearPeriodId;
    private Long viewId;
    private Long bizModelId;
    /**
     * A HashSet, so template ids keep no order and duplicates collapse. setTempIds replaces the
     * set object itself and may set null.
     */
    private Set<Long> tempIds = new HashSet<>(16);
    /**
     * selectOrg and commitType are stored as given; nothing here parses or checks them.
     */
    private String selectOrg;
    private String commitType;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getYearPeriodId() {
        return yearPeriodId;
    }

    public void setYearPeriodId(Long yearPeriodId) {
        this.yearPeriodId = yearPeriodId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Set<Long> getTempIds() {
        return tempIds;
    }

    public void setTempIds(Set<Long> tempIds) {
        this.tempIds = tempIds;
    }

    public String getSelectOrg() {
        return selectOrg;
    }

    public void setSelectOrg(String selectOrg) {
        this.selectOrg = selectOrg;
    }

    public String getCommitType() {
        return commitType;
    }

    public void setCommitType(String commitType) {
        this.commitType = commitType;
    }

    @Override
    public String toString() {
        // The template set prints through its own toString, and null fields print as null.
        return "ApproveBillSubMitDim{modelId=" + modelId + ", orgId=" + orgId + ", dataTypeId=" + dataTypeId
                + ", versionId=" + versionId + ", yearPeriodId=" + yearPeriodId + ", viewId=" + viewId
                + ", bizModelId=" + bizModelId + ", tempIds=" + tempIds + ", selectOrg=" + selectOrg
                + ", commitType=" + commitType + '}';
    }
}
