/*
 * Carries the input for issuing scheme tasks: model and business model ids, a set of period ids,
 * version and data type ids, and an all-or-not flag. Unlike AdjustBill it is not Serializable, and
 * the period set is kept by reference without copying.
 */
package kd.epm.eb.common.adjust.budgetform;

import java.util.Set;

/**
 * @description 方案任务下达接口入参
 */
public class SchemaTaskReq {

    private Long modelId;
    private Long bizModelId;
    private Set<Long> periodIds;
    private Long versionId;
    private Long datatypeId;
    /**
     * Primitive boolean, so it is false unless setAll(true) is called; bean introspection names
     * the property "all".
     */
    private boolean isAll;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Set<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(Set<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDatatypeId() {
        return datatypeId;
    }

    public void setDatatypeId(Long datatypeId) {
        this.datatypeId = datatypeId;
    }

    public boolean isAll() {
        return isAll;
    }

    public void setAll(boolean all) {
        isAll = all;
    }
}
