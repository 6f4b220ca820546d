/*
 * Serializable DTO that carries a formula's display name, its linked template id as text and its
 * selected dimension string, built from an ExamineFormulaInfo through mapOf.
 */
package kd.epm.eb.common.pojo.examine;

import java.io.Serializable;

public class ExamineFormulaExtend implements Serializable {
    private String linkTemplateId;
    private String formulaShowName;

    /**
     * Starts as an empty string rather than null, so a fresh object has a value until setSelectDim
     * sets another.
     */
    private String selectDim = "";

    public String getSelectDim() {
        return selectDim;
    }

    public void setSelectDim(String selectDim) {
        this.selectDim = selectDim;
    }

    public String getLinkTemplateId() {
        return linkTemplateId;
    }

    public void setLinkTemplateId(String linkTemplateId) {
        this.linkTemplateId = linkTemplateId;
    }

    public String getFormulaShowName() {
        return formulaShowName;
    }

    public void setFormulaShowName(String formulaShowName) {
        this.formulaShowName = formulaShowName;
    }

    public static ExamineFormulaExtend mapOf(ExamineFormulaInfo examineFormulaInfo){
        ExamineFormulaExtend examineFormulaExtend = new ExamineFormulaExtend();
        examineFormulaExtend.setFormulaShowName(examineFormulaInfo.getFormulaShowName());
        // A null template id leaves linkTemplateId null instead of throwing; an id of 42L becomes
        // "42".
        if (examineFormulaInfo.getTemplateId() != null) {
            examineFormulaExtend.setLinkTemplateId(examineFormulaInfo.getTemplateId().toString());
        }
        examineFormulaExtend.setSelectDim(examineFormulaInfo.getSelectDim());
        return examineFormulaExtend;
    }
}
