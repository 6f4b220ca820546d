/*
 * Describes the check scope for one entry of the list held by MultiExamineCheckRequest. It holds
 * ids for dataset, template, report process, approve bill, business model and current period,
 * dimension relation data as both a map and a list of ids, a cartesian flag and the CheckRange
 * slices to check. It is Serializable and mutable, with no constructor logic, so every field
 * except isCartesian starts null.
 */
package kd.epm.eb.common.examine.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportCheckRange implements Serializable {

    private Long datasetId;

    private Long templateId;
    private Long reportProcessId;

    private Long approveBillId;
    private Long bizModelId;
    private Long currPeriodId;
    /**
     * key 维度number value 该维度取值
     */
    private Map<String,Set<String>> dimRelMap;
    /**
     * Holds Long ids alongside dimRelMap; nothing in this class keeps the two in step.
     */
    private List<Long> dimRelList;

    /**
     * Boxed Boolean that defaults to false and is separate from the flag of the same name on
     * MultiExamineCheckRequest; setting one does not change the other.
     */
    private Boolean isCartesian =false;

    private List<CheckRange> checkRangeList;

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getCurrPeriodId() {
        return currPeriodId;
    }

    public void setCurrPeriodId(Long currPeriodId) {
        this.currPeriodId = currPeriodId;
    }

    public Map<String, Set<String>> getDimRelMap() {
        return dimRelMap;
    }

    public void setDimRelMap(Map<String, Set<String>> dimRelMap) {
        this.dimRelMap = dimRelMap;
    }

    public List<Long> getDimRelList() {
        return dimRelList;
    }

    public void setDimRelList(List<Long> dimRelList) {
        this.dimRelList = dimRelList;
    }

    public Boolean getCartesian() {
        return isCartesian;
    }

    public void setCartesian(Boolean cartesian) {
        isCartesian = cartesian;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public List<CheckRange> getCheckRangeList() {
        return checkRangeList;
    }

    public void setCheckRangeList(List<CheckRange> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    /**
     * Prints four fields and delegates each CheckRange to its own toString, so the bill, model,
     * period, dimension and cartesian data do not appear in logs.
     */
    @Override
    public String toString() {
        return "{" +
                "datasetId=" + datasetId +
                ", templateId=" + templateId +
                ", reportProcessId=" + reportProcessId +
                ", checkRangeList=" + checkRangeList +
                '}';
    }
}
