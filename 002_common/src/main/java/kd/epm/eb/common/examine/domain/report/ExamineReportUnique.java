/*
 * ExamineReportUnique pairs a report process id with an approve bill id, both as Long. Both stay
 * null until set, and neither field is checked here.
 */
package kd.epm.eb.common.examine.domain.report;

public class ExamineReportUnique {
    private Long reportProcessId;
    private Long approveBillId;

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }
}
