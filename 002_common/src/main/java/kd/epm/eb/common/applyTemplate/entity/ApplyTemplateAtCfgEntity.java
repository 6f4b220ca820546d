/*
 * Serializable bean linking one audit-trail member, given by id and number, to its use within an
 * apply-template column configuration. It holds values only, with no logic.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.io.Serializable;

/**
 * An audit-trail member configured for an apply-template column, with its use.
 */
public class ApplyTemplateAtCfgEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id and number name the same member; nothing here keeps them consistent.
     */
    private Long auditTrailMemId;
    private String auditTrailMemNum;
    private String auditTrailUse;

    public Long getAuditTrailMemId() {
        return auditTrailMemId;
    }

    public void setAuditTrailMemId(Long auditTrailMemId) {
        this.auditTrailMemId = auditTrailMemId;
    }

    public String getAuditTrailMemNum() {
        return auditTrailMemNum;
    }

    public void setAuditTrailMemNum(String auditTrailMemNum) {
        this.auditTrailMemNum = auditTrailMemNum;
    }

    public String getAuditTrailUse() {
        return auditTrailUse;
    }

    public void setAuditTrailUse(String auditTrailUse) {
        this.auditTrailUse = auditTrailUse;
    }
}
