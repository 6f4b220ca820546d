/*
 * Holds the period, organizations, account table, book type, currency, selected fields and
 * group-by fields of a general-ledger balance query, filled through setters and the add methods.
 * toString turns these into a JSON object with a fixed key order, and that text is what the
 * balance service receives.
 */
package kd.epm.eb.ebBusiness.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * 总账余额查询参数，toString() 为发给总账 BalanceService.getBalance 的 JSON
 */
public class BalanceQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private long periodId;
    /**
     * May stay null; toString then writes an empty array in its place.
     */
    private long[] orgIds;
    private long accountTableId;
    private long bookTypeId;
    private long currencyId;
    /**
     * Both lists start empty and modifiable. addSelector and addGroupBy append to whichever list
     * is currently set, so a list passed to a setter is changed in place.
     */
    private List<String> selectors = new ArrayList<>(8);
    private List<String> groupBys = new ArrayList<>(8);

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(long[] orgIds) {
        this.orgIds = orgIds;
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

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public List<String> getSelectors() {
        return selectors;
    }

    public void setSelectors(List<String> selectors) {
        this.selectors = selectors;
    }

    public void addSelector(String selector) {
        selectors.add(selector);
    }

    public List<String> getGroupBys() {
        return groupBys;
    }

    public void setGroupBys(List<String> groupBys) {
        this.groupBys = groupBys;
    }

    public void addGroupBy(String groupBy) {
        groupBys.add(groupBy);
    }

    @Override
    public String toString() {
        // LinkedHashMap keeps insertion order, so the JSON fields come out as periodId, orgIds,
        // accountTableId, bookTypeId, currencyId, selectors, groupBys.
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put("periodId", periodId);
        map.put("orgIds", orgIds == null ? new long[0] : orgIds);
        map.put("accountTableId", accountTableId);
        map.put("bookTypeId", bookTypeId);
        map.put("currencyId", currencyId);
        map.put("selectors", selectors);
        map.put("groupBys", groupBys);
        return JSON.toJSONString(map);
    }
}
