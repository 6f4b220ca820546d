/*
 * A serializable record for one row of an adjustment bill: an int row number, BasicData references
 * for period, budget period, entity, account and metric, a dataset id, a list of CustomDim
 * entries, three BigDecimal amounts and a group number string. Each setter stores its value
 * independently, so nothing here ties the adjust, submit and final amounts together.
 */
package kd.epm.eb.common.adjust;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * @description 调整单分录
 */
public class AdjustBillDetail implements Serializable {

    /**
     * Primitive int, so an unset row reads as 0.
     */
    private int row;
    private BasicData period;
    private BasicData budgetPeriod;
    private BasicData entity;
    private BasicData account;
    private Long datasetId;
    private BasicData metric;
    /**
     * Stored and returned by reference, not copied.
     */
    private List<CustomDim> customDimList;
    /**
     * The three BigDecimal amounts are null until set; callers doing arithmetic must handle null.
     */
    private BigDecimal adjustData;
    private BigDecimal submitValue;
    private BigDecimal finalData;
    private String groupNum;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public BasicData getPeriod() {
        return period;
    }

    public void setPeriod(BasicData period) {
        this.period = period;
    }

    public BasicData getBudgetPeriod() {
        return budgetPeriod;
    }

    public void setBudgetPeriod(BasicData budgetPeriod) {
        this.budgetPeriod = budgetPeriod;
    }

    public BasicData getEntity() {
        return entity;
    }

    public void setEntity(BasicData entity) {
        this.entity = entity;
    }

    public BasicData getAccount() {
        return account;
    }

    public void setAccount(BasicData account) {
        this.account = account;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public BasicData getMetric() {
        return metric;
    }

    public void setMetric(BasicData metric) {
        this.metric = metric;
    }

    public List<CustomDim> getCustomDimList() {
        return customDimList;
    }

    public void setCustomDimList(List<CustomDim> customDimList) {
        this.customDimList = customDimList;
    }

    public BigDecimal getAdjustData() {
        return adjustData;
    }

    public void setAdjustData(BigDecimal adjustData) {
        this.adjustData = adjustData;
    }

    public BigDecimal getSubmitValue() {
        return submitValue;
    }

    public void setSubmitValue(BigDecimal submitValue) {
        this.submitValue = submitValue;
    }

    public BigDecimal getFinalData() {
        return finalData;
    }

    public void setFinalData(BigDecimal finalData) {
        this.finalData = finalData;
    }

    public String getGroupNum() {
        return groupNum;
    }

    public void setGroupNum(String groupNum) {
        this.groupNum = groupNum;
    }
}
