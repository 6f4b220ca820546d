/*
 * Collects the parameters of a GL data query: the selected fields, the group-by fields, the org,
 * account table, book type, period and currency ids, and per-id lists of string-to-Long maps. The
 * constructor creates empty selector, group-by and assist-group containers, so `addSelector` and
 * `addGroupBy` work at once. If a setter replaces one of those lists with null, the matching add
 * method then throws `NullPointerException`. The ids are primitive longs, so an id that was never
 * set reads as 0, not null.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlDataQParam {

    private List<String> selectors;

    private long orgId;

    private long accountTableId;

    private long bookTypeId;

    private long periodId;

    private long currencyId;

    private Map<Long, List<Map<String, Long>>> accountAssgrp;

    private List<String> groupBys;

    private boolean isSubstractPL;

    private boolean isSpecialAccount;

    /**
     * Sets the two flags to their defaults: isSubstractPL false and isSpecialAccount true. A
     * caller must call `setSpecialAccount(false)` to clear the second.
     */
    public GlDataQParam() {
        selectors = new ArrayList<>();
        accountAssgrp = new HashMap<>();
        groupBys = new ArrayList<>();
        isSubstractPL = false;
        isSpecialAccount = true;
    }

    /**
     * Appends in call order without a duplicate check. `getSelectors` returns this same list, in
     * that order.
     */
    public void addSelector(String selector) {
        selectors.add(selector);
    }

    /**
     * Appends in call order without a duplicate check, to the same list `getGroupBys` returns.
     */
    public void addGroupBy(String groupBy) {
        groupBys.add(groupBy);
    }

    public List<String> getSelectors() {
        return selectors;
    }

    public void setSelectors(List<String> selectors) {
        this.selectors = selectors;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public Map<Long, List<Map<String, Long>>> getAccountAssgrp() {
        return accountAssgrp;
    }

    public void setAccountAssgrp(Map<Long, List<Map<String, Long>>> accountAssgrp) {
        this.accountAssgrp = accountAssgrp;
    }

    public List<String> getGroupBys() {
        return groupBys;
    }

    public void setGroupBys(List<String> groupBys) {
        this.groupBys = groupBys;
    }

    /**
     * The field is named isSubstractPL, but its accessors are `isSubstractPL` and
     * `setSubstractPL`, so bean-based tools see the property as "substractPL".
     */
    public boolean isSubstractPL() {
        return isSubstractPL;
    }

    public void setSubstractPL(boolean substractPL) {
        isSubstractPL = substractPL;
    }

    public boolean isSpecialAccount() {
        return isSpecialAccount;
    }

    public void setSpecialAccount(boolean specialAccount) {
        isSpecialAccount = specialAccount;
    }
}
