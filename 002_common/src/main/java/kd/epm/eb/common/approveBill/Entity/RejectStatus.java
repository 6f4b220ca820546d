package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

/**
 * Reject state of a report process in its approval bill, as answered by ApproveBillService: whether the report
 * may be adjusted while the bill is in approval.
 */
public class RejectStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean canAdjust;
    private String billStatus;

    public RejectStatus() {
    }

    public RejectStatus(boolean canAdjust) {
        this.canAdjust = canAdjust;
    }

    public boolean getCanAdjust() {
        return canAdjust;
    }

    public void setCanAdjust(boolean canAdjust) {
        this.canAdjust = canAdjust;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
