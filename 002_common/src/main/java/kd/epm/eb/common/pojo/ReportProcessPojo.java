/*
 * Serializable result of a linked query to a report process: its id, the scheme or task it belongs
 * to, the task list, its type, the template, the members involved and a status.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 联查到的报表过程
 */
public class ReportProcessPojo implements Serializable {

    private static final long serialVersionUID = 8431157290154826633L;

    private Long reportProcessIdLong;
    /** 编制方案或任务id */
    private Long reportOrTaskIdLong;
    private Long taskListIdLong;
    /** REPORT / TASK */
    private String reportProcessTypeString;
    private TemplatePojo templatePojo;
    /**
     * Starts as an empty list so members can be added directly; the setter replaces it, null
     * included.
     */
    private List<MemberPojo> memberPojoList = new ArrayList<>(4);
    private String statusString;

    public Long getReportProcessIdLong() {
        return reportProcessIdLong;
    }

    public void setReportProcessIdLong(Long reportProcessIdLong) {
        this.reportProcessIdLong = reportProcessIdLong;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    public void setReportOrTaskIdLong(Long reportOrTaskIdLong) {
        this.reportOrTaskIdLong = reportOrTaskIdLong;
    }

    public Long getTaskListIdLong() {
        return taskListIdLong;
    }

    public void setTaskListIdLong(Long taskListIdLong) {
        this.taskListIdLong = taskListIdLong;
    }

    public String getReportProcessTypeString() {
        return reportProcessTypeString;
    }

    public void setReportProcessTypeString(String reportProcessTypeString) {
        this.reportProcessTypeString = reportProcessTypeString;
    }

    public TemplatePojo getTemplatePojo() {
        return templatePojo;
    }

    public void setTemplatePojo(TemplatePojo templatePojo) {
        this.templatePojo = templatePojo;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }
}
