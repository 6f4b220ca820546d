/*
 * A serializable holder for one adjustment bill: header values (id, number, status, type, reason
 * and two flags), seven BasicData references for model, business model, data type, change type,
 * year, version and currency, and the list of AdjustBillDetail rows. Every member is a plain
 * getter/setter pair with no checks, so object fields stay null and the flags stay false until
 * set.
 */
package kd.epm.eb.common.adjust;

import java.io.Serializable;
import java.util.List;

/**
 * @description 调整单对象
 */
public class AdjustBill implements Serializable {

    /**
     * Boxed Long, so it stays null until set, not zero.
     */
    private Long billId;
    private String billNumber;
    private String billStatus;
    private String billType;
    private BasicData model;
    private BasicData bizModel;
    private BasicData dataType;
    private BasicData changeType;
    private BasicData year;
    private BasicData version;
    private BasicData currency;
    private String adjustReason;
    /**
     * With the isActual/setActual and isAudit/setAudit pairs, JavaBeans introspection sees
     * properties named "actual" and "audit", not "isActual" and "isAudit".
     */
    private boolean isActual;
    private boolean isAudit;
    /**
     * 调整单明细集合
     */
    private List<AdjustBillDetail> detailList;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public BasicData getModel() {
        return model;
    }

    public void setModel(BasicData model) {
        this.model = model;
    }

    public BasicData getBizModel() {
        return bizModel;
    }

    public void setBizModel(BasicData bizModel) {
        this.bizModel = bizModel;
    }

    public BasicData getDataType() {
        return dataType;
    }

    public void setDataType(BasicData dataType) {
        this.dataType = dataType;
    }

    public BasicData getChangeType() {
        return changeType;
    }

    public void setChangeType(BasicData changeType) {
        this.changeType = changeType;
    }

    public BasicData getYear() {
        return year;
    }

    public void setYear(BasicData year) {
        this.year = year;
    }

    public BasicData getVersion() {
        return version;
    }

    public void setVersion(BasicData version) {
        this.version = version;
    }

    public BasicData getCurrency() {
        return currency;
    }

    public void setCurrency(BasicData currency) {
        this.currency = currency;
    }

    public String getAdjustReason() {
        return adjustReason;
    }

    public void setAdjustReason(String adjustReason) {
        this.adjustReason = adjustReason;
    }

    public boolean isActual() {
        return isActual;
    }

    public void setActual(boolean actual) {
        isActual = actual;
    }

    public boolean isAudit() {
        return isAudit;
    }

    public void setAudit(boolean audit) {
        isAudit = audit;
    }

    public List<AdjustBillDetail> getDetailList() {
        // Returns the stored list itself, so a caller that adds or removes rows changes this
        // bill's details.
        return detailList;
    }

    /**
     * Keeps the given reference without copying it; a null argument leaves the bill with no list.
     */
    public void setDetailList(List<AdjustBillDetail> detailList) {
        this.detailList = detailList;
    }
}
