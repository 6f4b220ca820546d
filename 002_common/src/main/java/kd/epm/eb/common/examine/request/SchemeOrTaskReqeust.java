/*
 * Mutable request entry that holds an Integer report process type, a task process id, an approve
 * bill id and a list of report process ids; all of them start null.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

public class SchemeOrTaskReqeust {

    private Integer reportProcessType;
    private Long taskProcessId;
    private Long approveBillId;
    private List<Long> reportProcessId;

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Integer getReportProcessType() {
        return reportProcessType;
    }

    public void setReportProcessType(Integer reportProcessType) {
        this.reportProcessType = reportProcessType;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public List<Long> getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(List<Long> reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    /**
     * Wraps the type and task id in single quotes and prints the id list as it is, leaving out
     * approveBillId; a null list prints as "null".
     */
    @Override
    public String toString() {
        return "SchemeOrTaskReqeust{" +
                "reportProcessType='" + reportProcessType + '\'' +
                ", taskProcessId='" + taskProcessId + '\'' +
                ", reportProcessId=" + reportProcessId +
                '}';
    }
}
