/*
 * Serializable holder with only getters and setters. It does no checking or conversion, so every
 * field stays null until a caller sets it. Along with the rule identity and formula texts, it
 * carries a business model id and a dataset id.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * A row of the business-rule management list that a rule is checked or run for: the rule, its number and name, and both sides of its formula.
 */
public class RuleManageRowPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long ruleId;
    private String number;
    private String name;
    /**
     * The left and right formulas are kept as separate strings, and nothing here parses, checks or
     * joins them.
     */
    private String leftFormula;
    private String rightFormula;
    private Long bizModelId;
    private Long datasetId;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLeftFormula() {
        return leftFormula;
    }

    public void setLeftFormula(String leftFormula) {
        this.leftFormula = leftFormula;
    }

    public String getRightFormula() {
        return rightFormula;
    }

    public void setRightFormula(String rightFormula) {
        this.rightFormula = rightFormula;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }
}
