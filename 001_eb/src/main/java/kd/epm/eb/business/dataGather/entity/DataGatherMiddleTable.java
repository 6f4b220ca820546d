/*
 * Serializable row of the data gathering middle table. Each row holds one general-ledger balance,
 * identified by organization, account, currency, accounting dimension combination and period, plus
 * the amounts read from it. Each key dimension is kept as both an id and a number, and the
 * general-ledger period id sits beside its budget period number. The assgrp and values maps start
 * empty for each instance and are returned live, so callers fill them in place.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据采集中间表的一行：一条总账余额（组织、科目、币别、核算维度组合、期间）及取出的各金额字段
 */
public class DataGatherMiddleTable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Links the row to the execute scheme, collect scheme and action that produced it.
     */
    private Long executeSchemeId;
    private Long collectSchemeId;
    private Long actionId;
    private Long orgId;
    private String orgNumber;
    private Long accountId;
    private String accountNumber;
    private Long currencyId;
    private String currencyNumber;
    private Long periodId;
    /**
     * Budget period number, kept beside the general-ledger periodId.
     */
    private String ebPeriod;
    /**
     * Id of the accounting dimension combination; its individual values are held in assgrp.
     */
    private Long assgrpId;
    /**
     * Accounting dimension values of the combination as string pairs; an empty map means none were
     * filled.
     */
    private Map<String, String> assgrp = new HashMap<>(4);
    /**
     * Amounts keyed by string; BigDecimal keeps the amounts as exact decimals.
     */
    private Map<String, BigDecimal> values = new HashMap<>(8);

    public Long getExecuteSchemeId() {
        return executeSchemeId;
    }

    public void setExecuteSchemeId(Long executeSchemeId) {
        this.executeSchemeId = executeSchemeId;
    }

    public Long getCollectSchemeId() {
        return collectSchemeId;
    }

    public void setCollectSchemeId(Long collectSchemeId) {
        this.collectSchemeId = collectSchemeId;
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getEbPeriod() {
        return ebPeriod;
    }

    public void setEbPeriod(String ebPeriod) {
        this.ebPeriod = ebPeriod;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public Map<String, String> getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Map<String, String> assgrp) {
        // Replaces the map reference; passing null makes getAssgrp return null.
        this.assgrp = assgrp;
    }

    public Map<String, BigDecimal> getValues() {
        return values;
    }

    public void setValues(Map<String, BigDecimal> values) {
        this.values = values;
    }
}
