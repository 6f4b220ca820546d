/*
 * Decides whether a report process can still be adjusted under an approval bill, returning a
 * RejectStatus that starts as not adjustable. The bill's status is read from eb_approvebill; a
 * rejected bill allows adjustment, while a submitted or auditing bill allows it only if an
 * eb_rejectbill row exists for that bill and process with a status other than C. One instance is
 * created lazily through the holder class.
 */
package kd.epm.eb.business.rejectbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;

/**
 * 审批单服务（app eb，经 DispatchServiceHelper 调用）：报表在审批单中的驳回状态。
 * 审批单 eb_approvebill.billstatus 为已驳回时报表可调整；审批中（已提交/审核中）时，
 * 仅当该报表在此审批单下有未关闭的驳回单（eb_rejectbill：approvebill, reportprocess, status，C 为已关闭）时可调整。
 */
public class ApproveBillService {

    private static final Log log = LogFactory.getLog(ApproveBillService.class);

    public static final String REJECT_BILL = "eb_rejectbill";

    public static final String REJECT_CLOSED = "C";

    /**
     * Holder class: the instance is built when getInstance is first called, and class
     * initialization builds it only once even across threads.
     */
    private static class InnerClass {
        private static final ApproveBillService instance = new ApproveBillService();
    }

    public static ApproveBillService getInstance() {
        return InnerClass.instance;
    }

    private ApproveBillService() {
    }

    public RejectStatus getProcessRejectStatusForService(Long reportProcessId, Long approveBillId) {
        RejectStatus status = new RejectStatus(false);
        // A null or 0 bill id, or a bill that is not found, returns the default status with no
        // bill status set.
        if (approveBillId == null || approveBillId == 0L) {
            return status;
        }
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "id,billstatus", new QFilter("id", QCP.equals, approveBillId).toArray());
        if (bill == null) {
            return status;
        }
        String billStatus = bill.getString("billstatus");
        status.setBillStatus(billStatus);
        // Any other status, or a null or 0 process id during approval, leaves canAdjust false.
        ApproveBillStatus s = ApproveBillStatus.getByNumber(billStatus);
        if (s == ApproveBillStatus.REJECT) {
            status.setCanAdjust(true);
        } else if ((s == ApproveBillStatus.SUBMIT || s == ApproveBillStatus.AUDITING) && reportProcessId != null && reportProcessId != 0L) {
            QFilter filter = new QFilter("approvebill", QCP.equals, approveBillId)
                    .and("reportprocess", QCP.equals, reportProcessId)
                    .and("status", QCP.not_equals, REJECT_CLOSED);
            status.setCanAdjust(QueryServiceHelper.exists(REJECT_BILL, filter.toArray()));
        }
        log.info("reject status of process {} in bill {}: {} {}", reportProcessId, approveBillId, billStatus, status.getCanAdjust());
        return status;
    }
}
