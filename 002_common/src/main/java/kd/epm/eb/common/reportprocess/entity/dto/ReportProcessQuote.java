/*
 * A serializable key object that ties a process type and a report process id to up to three source
 * ids and a report or task id. The three constructors fill one, two or three source ids and leave
 * the rest null. reportOrTaskIdLong is only set through its setter. equals and hashCode both cover
 * all six fields, so two quotes holding the same values act as the same HashMap key or set member.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

public class ReportProcessQuote implements Serializable {

    private static final long serialVersionUID = 1L;

    private ProcessTypeEnum processTypeEnum;

    private Long reportProcessId; // 进程id，指向实际进程对象

    private Long sourceId; // 模板、分析方案，key

    private Long reportOrTaskIdLong; // 报表或任务id

    private Long sourceId2;

    private Long sourceId3;


    /**
     * Leaves sourceId2, sourceId3 and reportOrTaskIdLong null.
     */
    public ReportProcessQuote(ProcessTypeEnum processTypeEnum, Long reportProcessId, Long sourceId) {
        this.processTypeEnum = processTypeEnum;
        this.reportProcessId = reportProcessId;
        this.sourceId = sourceId;
    }

    public ReportProcessQuote(ProcessTypeEnum processTypeEnum, Long reportProcessId, Long sourceId, Long sourceId2) {
        this.processTypeEnum = processTypeEnum;
        this.reportProcessId = reportProcessId;
        this.sourceId = sourceId;
        this.sourceId2 = sourceId2;
    }

    public ReportProcessQuote(ProcessTypeEnum processTypeEnum, Long reportProcessId, Long sourceId, Long sourceId2, Long sourceId3) {
        this.processTypeEnum = processTypeEnum;
        this.reportProcessId = reportProcessId;
        this.sourceId = sourceId;
        this.sourceId2 = sourceId2;
        this.sourceId3 = sourceId3;
    }

    /**
     * Leaves every field null. hashCode calls processTypeEnum.hashCode() and
     * reportProcessId.hashCode() directly, so both must be set through the setters before the
     * object is hashed or used as a map key.
     */
    public ReportProcessQuote() {
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getSourceId2() {
        return sourceId2;
    }

    public void setSourceId2(Long sourceId2) {
        this.sourceId2 = sourceId2;
    }

    public Long getSourceId3() {
        return sourceId3;
    }

    public void setSourceId3(Long sourceId3) {
        this.sourceId3 = sourceId3;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    public void setReportOrTaskIdLong(Long reportOrTaskIdLong) {
        this.reportOrTaskIdLong = reportOrTaskIdLong;
    }

    /**
     * Adds up the hash codes of all six fields, with a null optional id counting as 0. Because
     * addition ignores order, sourceId=5 with sourceId2=null and sourceId=null with sourceId2=5
     * both contribute 5 and give the same hash; equals then tells the two apart.
     */
    @Override
    public int hashCode() {
        return processTypeEnum.hashCode()
                + (sourceId == null ? 0 : sourceId.hashCode())
                + (sourceId2 == null ? 0 : sourceId2.hashCode())
                + (sourceId3 == null ? 0 : sourceId3.hashCode())
                + (reportOrTaskIdLong == null ? 0 : reportOrTaskIdLong.hashCode())
                + reportProcessId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) returns false.
        if (! (obj instanceof ReportProcessQuote)) {
            return false;
        }
        ReportProcessQuote from = (ReportProcessQuote) obj;
        // The enum is compared by identity. The optional ids go through IDUtils.equals, while
        // reportProcessId is compared with Long.equals on this side, so it must be non-null here.
        return processTypeEnum == from.getProcessTypeEnum()
                && IDUtils.equals(sourceId, from.getSourceId())
                && IDUtils.equals(sourceId2, from.getSourceId2())
                && IDUtils.equals(sourceId3, from.getSourceId3())
                && IDUtils.equals(reportOrTaskIdLong, from.getReportOrTaskIdLong())
                && reportProcessId.equals(from.getReportProcessId());
    }
}
