/*
 * Serializable request to run rules: it names the model and dataset and carries the BGCell list to
 * process, an exeType string, a retrySrcTraceid string and the template context. All fields start
 * null, and the accessors store and return references unchanged.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;

public class RuleExecutionRequest implements Serializable {

    private Long datasetId;
    private Long modelId;
    /**
     * Stored as given without a copy, so a caller that keeps the list sees later changes made
     * through getCells, and the reverse.
     */
    private List<BGCell> cells;

    private String exeType;

    private String retrySrcTraceid;

    private RuleTemplateInfo ruleTemplateInfo;

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<BGCell> getCells() {
        return cells;
    }

    public void setCells(List<BGCell> cells) {
        this.cells = cells;
    }

    public String getExeType() {
        return exeType;
    }

    public void setExeType(String exeType) {
        this.exeType = exeType;
    }

    public String getRetrySrcTraceid() {
        return retrySrcTraceid;
    }

    public void setRetrySrcTraceid(String retrySrcTraceid) {
        this.retrySrcTraceid = retrySrcTraceid;
    }

    public RuleTemplateInfo getRuleTemplateInfo() {
        return ruleTemplateInfo;
    }

    public void setRuleTemplateInfo(RuleTemplateInfo ruleTemplateInfo) {
        this.ruleTemplateInfo = ruleTemplateInfo;
    }
}
