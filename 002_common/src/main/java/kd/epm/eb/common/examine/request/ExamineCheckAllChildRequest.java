/*
 * Plain mutable holder for request parameters: a model id, an int process type, a list of report
 * ids, single ids for entity, entity view, task list, period, data type and version, and a set of
 * template ids. It has no constructor or validation, so every object field starts null until a
 * setter runs.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;
import java.util.Set;

public class ExamineCheckAllChildRequest {

    private Long modelId;
    /**
     * This is a primitive int, so an unset value reads as 0 rather than null, unlike the Long
     * fields around it.
     */
    private int processType;

    private List<Long> reportIds;

    private Long entityId;

    private Long taskListId;

    private Long entityViewId;
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;
    /**
     * Being a Set, it collapses duplicate template ids, while reportIds is a List that keeps order
     * and duplicates.
     */
    private Set<Long> templateIdSet;

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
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

    public Set<Long> getTemplateIdSet() {
        return templateIdSet;
    }

    public void setTemplateIdSet(Set<Long> templateIdSet) {
        this.templateIdSet = templateIdSet;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public int getProcessType() {
        return processType;
    }

    public void setProcessType(int processType) {
        this.processType = processType;
    }

    public List<Long> getReportIds() {
        return reportIds;
    }

    public void setReportIds(List<Long> reportIds) {
        this.reportIds = reportIds;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public void setTaskListId(Long taskListId) {
        this.taskListId = taskListId;
    }
}
