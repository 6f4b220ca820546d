/*
 * Carries the outcome of a report submit as three strings: the submit type, the operation result
 * and a passive-commit message, each set and read through plain accessors.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

public class RptSubmitResult {

    private String submitType;

    private String opResult;

    private String passiveCommitMsg;



    public void setSubmitType(String submitType) {
        this.submitType = submitType;
    }

    public void setOpResult(String opResult) {
        this.opResult = opResult;
    }

    public String getSubmitType() {
        return submitType;
    }

    public String getOpResult() {
        return opResult;
    }

    public String getPassiveCommitMsg() {
        return passiveCommitMsg;
    }

    public void setPassiveCommitMsg(String passiveCommitMsg) {
        this.passiveCommitMsg = passiveCommitMsg;
    }
}
