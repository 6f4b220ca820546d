/*
 * Holds one report row of a central approval bill as a serializable bean with one getter and
 * setter per field and no other logic.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

/**
 * One report row of a central approval bill: the report bill, template, entity, its central entity and the reporter.
 */
public class ApproveBillEntry implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes entries serialized before the
     * change fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every Long field starts at 0L while reportBillNo starts null, so an unset id or template
     * reads as 0 rather than null; the setters can still store null.
     */
    private Long id = 0L;
    private String reportBillNo;
    private Long template = 0L;
    private Long entity = 0L;
    private Long centralEntity = 0L;
    private Long reporter = 0L;
    private Long reportProcess = 0L;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getReportBillNo() {
        return reportBillNo;
    }

    public void setReportBillNo(String reportBillNo) {
        this.reportBillNo = reportBillNo;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public Long getEntity() {
        return entity;
    }

    public void setEntity(Long entity) {
        this.entity = entity;
    }

    public Long getCentralEntity() {
        return centralEntity;
    }

    public void setCentralEntity(Long centralEntity) {
        this.centralEntity = centralEntity;
    }

    public Long getReporter() {
        return reporter;
    }

    public void setReporter(Long reporter) {
        this.reporter = reporter;
    }

    public Long getReportProcess() {
        return reportProcess;
    }

    public void setReportProcess(Long reportProcess) {
        this.reportProcess = reportProcess;
    }
}
