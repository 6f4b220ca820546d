/*
 * Bundles the inputs for one check run: the model and executor ids, the trigger event and process
 * type, a list of ReportCheckRange entries, variable values and a map from a Long key to sets of
 * ExamineDto. The holder is mutable and does no validation. Each ReportCheckRange in turn carries
 * its own CheckRange slices, so the data nests from this request to ReportCheckRange and down to
 * CheckRange.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;

/***
 * 包含多张表的检查
 */
public class MultiExamineCheckRequest {

    private Long modelId;
    private Long executorId;
    private TriggerEventEnum triggerEvent;

    private List<ReportCheckRange> reportCheckRangeList;

    /**
     * This two-level string map has no default, so readers must allow for null.
     */
    private Map<String,Map<String,String>> varValues;

    private Map<Long, Set<ExamineDto>> templateMetricNullChcekExamineMap;

    private ProcessTypeEnum processTypeEnum;

    /**
     * Boxed Boolean that defaults to false; setCartesian can still store null, in which case a
     * caller that unboxes it would throw.
     */
    private Boolean isCartesian =false;

    public Boolean getCartesian() {
        return isCartesian;
    }

    public void setCartesian(Boolean cartesian) {
        isCartesian = cartesian;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getExecutorId() {
        return executorId;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public TriggerEventEnum getTriggerEvent() {
        return triggerEvent;
    }

    public void setTriggerEvent(TriggerEventEnum triggerEvent) {
        this.triggerEvent = triggerEvent;
    }

    public List<ReportCheckRange> getReportCheckRangeList() {
        return reportCheckRangeList;
    }

    public void setReportCheckRangeList(List<ReportCheckRange> reportCheckRangeList) {
        this.reportCheckRangeList = reportCheckRangeList;
    }

    public void setVarValues(Map<String, Map<String, String>> varValues) {
        this.varValues = varValues;
    }

    public Map<String, Map<String, String>> getVarValues() {
        return varValues;
    }

    public Map<Long, Set<ExamineDto>> getTemplateMetricNullChcekExamineMap() {
        return templateMetricNullChcekExamineMap;
    }

    public void setTemplateMetricNullChcekExamineMap(Map<Long, Set<ExamineDto>> templateMetricNullChcekExamineMap) {
        this.templateMetricNullChcekExamineMap = templateMetricNullChcekExamineMap;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    /**
     * Leaves out triggerEvent, varValues, the ExamineDto map, processType and the cartesian flag;
     * the range list prints through ReportCheckRange.toString.
     */
    @Override
    public String toString() {
        return "MultiExamineCheckRequest{" +
                "modelId=" + modelId +
                ", executorId=" + executorId +
                ", reportCheckRangeList=" + reportCheckRangeList +
                '}';
    }

}
