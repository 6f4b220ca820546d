/*
 * Records the result of matching one template, or one variable within it, during template import.
 * It converts that record into a new eb_analysetempimportlog entity for saving. Either constructor
 * fills the fields; toDynamicObject then copies them across, cutting long text, and toString gives
 * a short form for log output.
 */
package kd.epm.eb.common.analysereport.pojo.fileimport;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;

public class RptTemplateImportLog implements Serializable {

    private Long modelId;
    private String templateNumber;
    private String templateName;
    private String varNumber;
    private String varName;
    private VariableTypeEnum varType;
    private boolean matchStatus;
    private String matchErrorInfo;
    private String errorType;

    public RptTemplateImportLog() {

    }

    /**
     * Full form for a per-variable result; errorType comes before matchErrorInfo in the parameter
     * list.
     */
    public RptTemplateImportLog(Long modelId, String templateNumber, String templateName, String varNumber, String varName,
                                VariableTypeEnum varType, boolean matchStatus, String errorType, String matchErrorInfo) {
        this.modelId = modelId;
        this.templateNumber = templateNumber;
        this.templateName = templateName;
        this.varNumber = varNumber;
        this.varName = varName;
        this.varType = varType;
        this.matchStatus = matchStatus;
        this.matchErrorInfo = matchErrorInfo;
        this.errorType = errorType;
    }

    /**
     * Template-level form: the variable fields stay null and matchStatus stays false. As a result,
     * toDynamicObject writes matchstatus "0" and leaves vartype unset.
     */
    public RptTemplateImportLog(Long modelId, String templateNumber, String templateName, String errorType, String matchErrorInfo) {
        this.modelId = modelId;
        this.templateNumber = templateNumber;
        this.templateName = templateName;
        this.errorType = errorType;
        this.matchErrorInfo = matchErrorInfo;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getVarNumber() {
        return varNumber;
    }

    public void setVarNumber(String varNumber) {
        this.varNumber = varNumber;
    }

    public String getVarName() {
        return varName;
    }

    public void setVarName(String varName) {
        this.varName = varName;
    }

    public VariableTypeEnum getVarType() {
        return varType;
    }

    public void setVarType(VariableTypeEnum varType) {
        this.varType = varType;
    }

    public boolean isMatchStatus() {
        return matchStatus;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public void setMatchStatus(boolean matchStatus) {
        this.matchStatus = matchStatus;
    }

    public String getMatchErrorInfo() {
        return matchErrorInfo;
    }

    public void setMatchErrorInfo(String matchErrorInfo) {
        this.matchErrorInfo = matchErrorInfo;
    }

    /**
     * Builds a fresh entity on each call and does not save it. errorType is not copied, and
     * varType contributes only its number.
     */
    public DynamicObject toDynamicObject() {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_analysetempimportlog");
        object.set("model", modelId);
        // Template and variable number and name are cut to their first 255 characters, so a
        // 300-character number keeps characters 0 to 254. A null value passes through as null.
        object.set("templatenumber", templateNumber != null && templateNumber.length() > 255 ? templateNumber.substring(0, 255) : templateNumber);
        object.set("templatename", templateName != null && templateName.length() > 255 ? templateName.substring(0, 255) : templateName);
        object.set("importvarnumber", varNumber != null && varNumber.length() > 255 ? varNumber.substring(0, 255): varNumber);
        object.set("importvarname", varName != null && varName.length() > 255 ? varName.substring(0, 255) : varName);
        // The vartype column is skipped when no type was given, instead of being set to null.
        if (varType != null) {
            object.set("vartype", varType.getNumber());
        }
        // The boolean is stored as the text "1" for matched and "0" for not matched.
        object.set("matchstatus", matchStatus ? "1" : "0");
        // Unlike the name and number fields, the reason text is written at full length.
        object.set("reason", matchErrorInfo);
        return object;
    }

    /**
     * Uses abbreviated keys and leaves out modelId, varName and errorType.
     */
    @Override
    public String toString() {
        return "ILog{" +
                "tNum='" + templateNumber + '\'' +
                ", tName='" + templateName + '\'' +
                ", vNum='" + varNumber + '\'' +
                ", vType=" + varType + ", vMStatus=" + matchStatus + ", mEInfo='" + matchErrorInfo + '\'' + '}';
    }


}
