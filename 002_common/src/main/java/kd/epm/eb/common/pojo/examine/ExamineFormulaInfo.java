/*
 * Serializable mutable bean for an examine formula holding a template id and name, a display name,
 * a selected dimension and a DynamicInfoCollection, all as plain get/set pairs with no checks;
 * ExamineFormulaExtend.mapOf copies three of these into a lighter object.
 */
package kd.epm.eb.common.pojo.examine;

import java.io.Serializable;

import kd.epm.eb.common.model.DynamicInfoCollection;

public class ExamineFormulaInfo implements Serializable {
    /**
     * Nullable; mapOf skips it when null.
     */
    private Long templateId;
    private String templateName;

    private String formulaShowName;

    public Long getTemplateId() {
        return templateId;
    }
    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    /**
     * Starts as an empty string, so readers such as mapOf get "" rather than null unless a setter
     * passes null.
     */
    private String selectDim = "";
    private DynamicInfoCollection dynamicInfoCollection;

    public String getSelectDim() {
        return selectDim;
    }

    public void setSelectDim(String selectDim) {
        this.selectDim = selectDim;
    }

    public String getFormulaShowName() {
        return formulaShowName;
    }

    public void setFormulaShowName(String formulaShowName) {
        this.formulaShowName = formulaShowName;
    }

    public DynamicInfoCollection getDynamicInfoCollection() {
        return dynamicInfoCollection;
    }

    public void setDynamicInfoCollection(DynamicInfoCollection dynamicInfoCollection) {
        this.dynamicInfoCollection = dynamicInfoCollection;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }




}
