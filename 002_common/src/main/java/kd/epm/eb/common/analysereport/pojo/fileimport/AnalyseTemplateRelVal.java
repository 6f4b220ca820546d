/*
 * Pairs one variable used by a report template, given by type, key and number, with an id that is
 * set separately.
 */
package kd.epm.eb.common.analysereport.pojo.fileimport;

import java.io.Serializable;

public class AnalyseTemplateRelVal implements Serializable {

    private Long varId;
    private String varType;
    private String varKey;
    private String varNum;

    public AnalyseTemplateRelVal() {
    }

    /**
     * The id is not a constructor argument, so objects built here keep varId null until setVarId
     * is called.
     */
    public AnalyseTemplateRelVal(String varType, String varKey, String varNum) {
        this.varType = varType;
        this.varKey = varKey;
        this.varNum = varNum;
    }

    public Long getVarId() {
        return varId;
    }

    public void setVarId(Long varId) {
        this.varId = varId;
    }

    public String getVarType() {
        return varType;
    }

    public void setVarType(String varType) {
        this.varType = varType;
    }

    public String getVarKey() {
        return varKey;
    }

    public void setVarKey(String varKey) {
        this.varKey = varKey;
    }

    public String getVarNum() {
        return varNum;
    }

    public void setVarNum(String varNum) {
        this.varNum = varNum;
    }
}
