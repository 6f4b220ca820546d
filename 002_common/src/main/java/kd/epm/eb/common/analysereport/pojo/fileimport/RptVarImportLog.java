/*
 * Holds one variable import result and, through a static method, builds a new
 * eb_analysevarimportlog entity for saving. The static toDynamicObject takes every value as an
 * argument and cannot read the instance fields. The getters and setters and the entity builder are
 * therefore used independently.
 */
package kd.epm.eb.common.analysereport.pojo.fileimport;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;

public class RptVarImportLog implements Serializable {

    private String varNum;
    private String varName;
    private String varType;
    /**
     * Kept as free text here, while the static builder takes the import kind as a boolean instead.
     */
    private String importType;
    private boolean importStatus;
    private String errLog;

    public RptVarImportLog() {
    }

    public RptVarImportLog(String varNum, String varName, String varType, String importType, boolean importStatus, String errLog) {
        this.varNum = varNum;
        this.varName = varName;
        this.varType = varType;
        this.importType = importType;
        this.importStatus = importStatus;
        this.errLog = errLog;
    }

    /**
     * Number, name and type are cut to 255 characters and the reason to 2000; a null value is
     * passed through unchanged.
     */
    public static DynamicObject toDynamicObject(Long modelId, Long bizModelId, String varNum, String varName,
                                                String varType, boolean replaceImport, boolean importStatus, String errLog) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_analysevarimportlog");
        object.set("model", modelId);
        object.set("bizmodel", bizModelId);
        object.set("varnumber", varNum != null && varNum.length() > 255 ? varNum.substring(0, 255) : varNum);
        object.set("varname", varName != null && varName.length() > 255 ? varName.substring(0, 255) : varName);
        object.set("vartype", varType != null && varType.length() > 255 ? varType.substring(0, 255) : varType);
        // A replacing import is stored as "2" and any other as "1"; success is stored as "1" and
        // failure as "0".
        object.set("importtype", replaceImport ? "2" : "1");
        object.set("importstatus", importStatus ? "1" : "0");
        object.set("reason", errLog != null && errLog.length() > 2000 ? errLog.substring(0, 2000) : errLog);
        // The lookup uses the untruncated varType argument. vartypeseq is set only when a matching
        // enum is found, so an unknown type leaves that column unset.
        VariableTypeEnum variableTypeEnum = VariableTypeEnum.getVariableTypeByNumber(varType);
        if (variableTypeEnum != null) {
            object.set("vartypeseq", variableTypeEnum.getSeq());
        }
        return object;
    }

    public String getVarNum() {
        return varNum;
    }

    public void setVarNum(String varNum) {
        this.varNum = varNum;
    }

    public String getVarName() {
        return varName;
    }

    public void setVarName(String varName) {
        this.varName = varName;
    }

    public String getVarType() {
        return varType;
    }

    public void setVarType(String varType) {
        this.varType = varType;
    }

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public boolean isImportStatus() {
        return importStatus;
    }

    public void setImportStatus(boolean importStatus) {
        this.importStatus = importStatus;
    }

    public String getErrLog() {
        return errLog;
    }

    public void setErrLog(String errLog) {
        this.errLog = errLog;
    }
}
