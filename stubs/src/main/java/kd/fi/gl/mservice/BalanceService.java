/* Stand-in for the Kingdee GL (总账) micro-service "BalanceService" (cloud fi, app gl), called through
   DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService", "getBalance", {paramJson}).
   Replacement: computes the answer from the balance rows held in the stand-in ORM store under entity "gl_balance"
   (org, account, period, currency, booktype: base data; assgrp: text JSON map of assist type number -> value number;
   amount fields beginlocal, debitlocal, creditlocal, yeardebitlocal, yearcreditlocal, endlocal and the ...for / ...qty
   variants). Rows are filtered by the parameter and summed per org, account, currency and assist group. */
package kd.fi.gl.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceService {

    public static final String ENTITY = "gl_balance";

    private static final String[] AMOUNT_FIELDS = {"beginlocal", "debitlocal", "creditlocal", "yeardebitlocal", "yearcreditlocal", "endlocal",
            "beginfor", "debitfor", "creditfor", "yeardebitfor", "yearcreditfor", "endfor",
            "beginqty", "debitqty", "creditqty", "yeardebitqty", "yearcreditqty", "endqty"};

    /**
     * @param paramJson {periodId, orgIds[] or orgId, accountTableId, bookTypeId, currencyId, selectors[]}
     * @return JSON array of rows: org, orgid, account, accountid, currency, currencyid, period, periodid, assgrp{...}, amount fields
     */
    public String getBalance(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        List<Long> orgIds = new ArrayList<>();
        JSONArray orgArr = param.getJSONArray("orgIds");
        if (orgArr != null) {
            for (int i = 0; i < orgArr.size(); i++) {
                orgIds.add(orgArr.getLong(i));
            }
        }
        if (param.getLongValue("orgId") != 0L) {
            orgIds.add(param.getLongValue("orgId"));
        }
        List<QFilter> filters = new ArrayList<>();
        if (!orgIds.isEmpty()) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        addEq(filters, "period", param.getLongValue("periodId"));
        addEq(filters, "account.accounttable", param.getLongValue("accountTableId"));
        addEq(filters, "booktype", param.getLongValue("bookTypeId"));
        addEq(filters, "currency", param.getLongValue("currencyId"));
        StringBuilder select = new StringBuilder("org.id as orgid,org.number as org,account.id as accountid,account.number as account,"
                + "currency.id as currencyid,currency.number as currency,period.id as periodid,period.number as period,assgrp");
        for (String f : AMOUNT_FIELDS) {
            select.append(',').append(f);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, select.toString(), filters.toArray(new QFilter[0]));
        Map<String, Map<String, Object>> grouped = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            String assgrp = row.getString("assgrp");
            String key = row.getLong("orgid") + "|" + row.getLong("accountid") + "|" + row.getLong("currencyid") + "|" + (assgrp == null ? "" : assgrp);
            Map<String, Object> out = grouped.get(key);
            if (out == null) {
                out = new LinkedHashMap<>();
                for (String f : new String[]{"orgid", "org", "accountid", "account", "currencyid", "currency", "periodid", "period"}) {
                    out.put(f, row.get(f));
                }
                out.put("assgrp", assgrp == null || assgrp.isEmpty() ? new LinkedHashMap<String, Object>() : JSON.parseObject(assgrp));
                for (String f : AMOUNT_FIELDS) {
                    out.put(f, BigDecimal.ZERO);
                }
                grouped.put(key, out);
            }
            for (String f : AMOUNT_FIELDS) {
                Object v = row.get(f);
                if (v != null) {
                    out.put(f, ((BigDecimal) out.get(f)).add(new BigDecimal(v.toString())));
                }
            }
        }
        return JSON.toJSONString(new ArrayList<>(grouped.values()));
    }

    private static void addEq(List<QFilter> filters, String field, long value) {
        if (value != 0L) {
            filters.add(new QFilter(field, "=", value));
        }
    }
}
