/*
 * Serializable data carrier with identity, display, assignment and model-context fields. It is
 * filled and read only through getters and setters, holds no logic and validates nothing.
 */
package kd.epm.eb.common.adjust.budgetform;

import java.io.Serializable;
import java.util.Date;

/**
 * A scheme assignment or budget task that budget forms of an adjust bill can come from.
 */
public class AssignSchemaTaskDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All ids are boxed Long values, so each one can be null when it has not been set.
     */
    private Long id;
    /**
     * type and status are free strings, and no set of allowed values is checked here.
     */
    private String type;
    private String number;
    private String name;
    private String assignName;
    /**
     * Date is mutable, and the getter and setter pass the same object. A caller that changes the
     * Date afterwards therefore also changes the value held in this DTO.
     */
    private Date assignTime;
    /**
     * These ids are stored independently, and nothing here checks that they belong to the same
     * model.
     */
    private Long orgViewId;
    private Long bizModelId;
    private Long dataTypeId;
    private Long versionId;
    private Long periodId;
    private String status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAssignName() {
        return assignName;
    }

    public void setAssignName(String assignName) {
        this.assignName = assignName;
    }

    public Date getAssignTime() {
        return assignTime;
    }

    public void setAssignTime(Date assignTime) {
        this.assignTime = assignTime;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
