/*
 * Collects report process ids and the values to write, then builds one parameterized update on
 * t_eb_reportprocess. The constructors and addReportProcessId fill the id set and the status. Each
 * setter of the submit entity, user or date also turns on updateSubmitInfo, so those columns are
 * written only after one of them, or setUpdateSubmitInfo(true), is called. getUpdateStatusSql
 * reads the current user from RequestContext when it is called.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.enums.BgTaskStateEnum;

/**
 * Request to change the status of report processes when an approval bill is submitted, approved, rejected or
 * withdrawn. The report processes are given by id; the status, bill and submit information are written to them.
 * Rows in status READONLY ('9') are never changed.
 */
public class UpdateRptProcessStatusRequest {

    /**
     * Starts as an empty set so the constructor and addReportProcessId can add without a null
     * check; setReportProcessIds replaces it with the caller's set as given.
     */
    private Set<Long> reportProcessIds = new HashSet<>(16);
    private String status;
    private Long approveBillId;
    private Long submitEntityId;
    private Long submitUserId;
    private Date submitDate;
    /** true: write the submit entity/user/date columns too (on submit) */
    private boolean updateSubmitInfo;

    public UpdateRptProcessStatusRequest() {
    }

    public UpdateRptProcessStatusRequest(Set<Long> reportProcessIds, BgTaskStateEnum status, Long approveBillId) {
        // A null enum gives a null status, which makes getUpdateStatusSql return null.
        this(reportProcessIds, status == null ? null : status.getNumber(), approveBillId);
    }

    public UpdateRptProcessStatusRequest(Set<Long> reportProcessIds, String status, Long approveBillId) {
        // The ids are added to this request's own set, so later changes to the caller's set do not
        // reach it.
        if (reportProcessIds != null) {
            this.reportProcessIds.addAll(reportProcessIds);
        }
        this.status = status;
        this.approveBillId = approveBillId;
    }

    /**
     * The update statement, or null when there is nothing to update (no id or no status).
     */
    public SqlBuilder getUpdateStatusSql() {
        if (reportProcessIds == null || reportProcessIds.isEmpty() || status == null) {
            return null;
        }
        // With no request context the modifier is written as 0. The submit user below falls back
        // to the same value.
        Long userId = null;
        RequestContext ctx = RequestContext.get();
        if (ctx != null) {
            userId = ctx.getCurrUserId();
        }
        Date now = new Date();
        SqlBuilder sql = new SqlBuilder();
        sql.append("update t_eb_reportprocess set fstatus = ?", status);
        sql.append(", fmodifier = ?", userId == null ? 0L : userId);
        sql.append(", fmodifydate = ?", now);
        // The bill column is written only when a bill id is set, so a status change without a bill
        // leaves the stored bill as it was.
        if (approveBillId != null) {
            sql.append(", fapprovebill = ?", approveBillId);
        }
        if (updateSubmitInfo) {
            sql.append(", fsubmitentity = ?", submitEntityId == null ? 0L : submitEntityId);
            // The submit user falls back first to the current user, then to 0. The submit date
            // falls back to the same timestamp used for fmodifydate, so the two columns match.
            sql.append(", fsubmituser = ?", submitUserId == null ? (userId == null ? 0L : userId) : submitUserId);
            sql.append(", fsubmitdate = ?", submitDate == null ? now : submitDate);
        }
        // The status filter sits in the WHERE clause, so ids in that status are skipped without
        // notice; appendIn then limits the update to the collected ids.
        sql.append(" where fstatus != '9' and ");
        sql.appendIn("fid", reportProcessIds.toArray());
        return sql;
    }

    public Set<Long> getReportProcessIds() {
        return reportProcessIds;
    }

    public void setReportProcessIds(Set<Long> reportProcessIds) {
        this.reportProcessIds = reportProcessIds;
    }

    public void addReportProcessId(Long reportProcessId) {
        if (reportProcessId != null) {
            this.reportProcessIds.add(reportProcessId);
        }
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Long getSubmitEntityId() {
        return submitEntityId;
    }

    public void setSubmitEntityId(Long submitEntityId) {
        this.submitEntityId = submitEntityId;
        this.updateSubmitInfo = true;
    }

    public Long getSubmitUserId() {
        return submitUserId;
    }

    public void setSubmitUserId(Long submitUserId) {
        this.submitUserId = submitUserId;
        this.updateSubmitInfo = true;
    }

    public Date getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(Date submitDate) {
        this.submitDate = submitDate;
        this.updateSubmitInfo = true;
    }

    public boolean isUpdateSubmitInfo() {
        return updateSubmitInfo;
    }

    public void setUpdateSubmitInfo(boolean updateSubmitInfo) {
        this.updateSubmitInfo = updateSubmitInfo;
    }
}
