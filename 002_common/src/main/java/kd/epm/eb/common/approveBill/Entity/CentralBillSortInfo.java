package kd.epm.eb.common.approveBill.Entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Sort key (bill number, create date) of a central child bill, with the bill object it belongs to.
 */
public class CentralBillSortInfo {

    private final String billNo;
    private final Date createDate;
    private final DynamicObject billObj;

    public CentralBillSortInfo(String billNo, Date createDate, DynamicObject billObj) {
        this.billNo = billNo == null ? "" : billNo;
        this.createDate = createDate == null ? new Date(0L) : createDate;
        this.billObj = billObj;
    }

    public String getBillNo() {
        return billNo;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }
}
