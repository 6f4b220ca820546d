package kd.epm.eb.common.analysereport.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;

/**
 * An analysis report to open: model, number, name, the saved report id (when saved) and the member-variable
 * values chosen for it (dimension number -> variables).
 */
public class AnalyseRptEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long fileId;
    private String rptNumber;
    private String rptName;
    private Map<String, List<MemberVarValObj>> memberVarInfo = new HashMap<>(16);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /** The id of the saved report (eb_analysereport), 0 or null when not saved. */
    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public boolean isSaved() {
        return fileId != null && fileId != 0L;
    }

    public String getRptNumber() {
        return rptNumber;
    }

    public void setRptNumber(String rptNumber) {
        this.rptNumber = rptNumber;
    }

    public String getRptName() {
        return rptName;
    }

    public void setRptName(String rptName) {
        this.rptName = rptName;
    }

    public Map<String, List<MemberVarValObj>> getMemberVarInfo() {
        return memberVarInfo;
    }

    public void setMemberVarInfo(Map<String, List<MemberVarValObj>> memberVarInfo) {
        this.memberVarInfo = memberVarInfo == null ? new HashMap<>(16) : memberVarInfo;
    }
}
