/*
 * Turns raw general ledger balance rows, each a map from column name to value, into
 * DataGatherMiddleTable rows for one query period. Each row is first checked against the account
 * filter. Its scheme, action, org, account, currency, period and auxiliary group ids and numbers
 * are then copied, and every remaining numeric column goes into the row's values map. The private
 * converters handle null or unparsable input by returning null instead of throwing.
 */
package kd.epm.eb.business.dataGather.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

/**
 * 把总账余额服务返回的行组装为数据采集中间表行。只保留在采集科目表（tableAccounts）内的科目。
 */
public class DataGatherGLMiddleTableService {

    private static final Log log = LogFactory.getLog(DataGatherGLMiddleTableService.class);

    /**
     * Column names treated as identifiers rather than amounts; isKeyField compares them ignoring
     * case, so these columns never land in the values map.
     */
    private static final String[] KEY_FIELDS = {"org", "orgid", "account", "accountid", "currency", "currencyid", "period", "periodid",
            "assgrp", "assgrpid"};

    private static class InnerClass {
        private static final DataGatherGLMiddleTableService instance = new DataGatherGLMiddleTableService();
    }

    public static DataGatherGLMiddleTableService getInstance() {
        return InnerClass.instance;
    }

    private DataGatherGLMiddleTableService() {
    }

    @SuppressWarnings("unchecked")
    public List<DataGatherMiddleTable> assemblyData(DataGatherExecuteScheme executeScheme, DataGatherCollectScheme collectScheme,
                                                    List<Map<String, Object>> glDatas, Map<Long, String> tableAccounts,
                                                    BalanceQueryParam queryParam, DataGatherHandCallParam handCallParam) {
        // Sized to the input so one pass needs no resize; a null or empty input returns this empty
        // list.
        List<DataGatherMiddleTable> result = new ArrayList<>(glDatas == null ? 0 : glDatas.size());
        if (glDatas == null || glDatas.isEmpty()) {
            return result;
        }
        // Resolved once per call from the query's GL period id, so every row gets the same budget
        // period even when the row carries its own periodid.
        String ebPeriod = collectScheme == null ? null : collectScheme.getGlGather().getEbGLYearPeriodMap().get(queryParam.getPeriodId());
        for (Map<String, Object> row : glDatas) {
            Long accountId = toLong(row.get("accountid"));
            // The filter only applies when tableAccounts has entries and the row's account id
            // parses; a row with no readable accountid is kept. E.g. tableAccounts {5:"1001"}
            // keeps accountid 5 and skips 6.
            if (tableAccounts != null && !tableAccounts.isEmpty() && accountId != null && !tableAccounts.containsKey(accountId)) {
                continue;
            }
            DataGatherMiddleTable mt = new DataGatherMiddleTable();
            mt.setExecuteSchemeId(executeScheme == null ? null : executeScheme.getId());
            mt.setCollectSchemeId(collectScheme == null ? null : collectScheme.getId());
            mt.setActionId(handCallParam == null ? null : handCallParam.getActionId());
            mt.setOrgId(toLong(row.get("orgid")));
            mt.setOrgNumber(toStr(row.get("org")));
            mt.setAccountId(accountId);
            String accountNumber = toStr(row.get("account"));
            // Falls back to the number stored in tableAccounts when the row has no account column.
            if (accountNumber == null && tableAccounts != null && accountId != null) {
                accountNumber = tableAccounts.get(accountId);
            }
            mt.setAccountNumber(accountNumber);
            mt.setCurrencyId(toLong(row.get("currencyid")));
            mt.setCurrencyNumber(toStr(row.get("currency")));
            Long periodId = toLong(row.get("periodid"));
            // Rows without their own periodid take the period of the query.
            mt.setPeriodId(periodId == null ? queryParam.getPeriodId() : periodId);
            mt.setEbPeriod(ebPeriod);
            mt.setAssgrpId(toLong(row.get("assgrpid")));
            Object assgrp = row.get("assgrp");
            // Only a map-shaped assgrp is copied; keys and values are turned into strings, with
            // null values kept as null.
            if (assgrp instanceof Map) {
                Map<String, String> ass = new HashMap<>(4);
                ((Map<Object, Object>) assgrp).forEach((k, v) -> ass.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
                mt.setAssgrp(ass);
            }
            // Every non-key column whose value is a Number becomes an amount; e.g. {accountid:5,
            // beginbalance:10.5, note:"x"} yields values {beginbalance:10.5}, and note is dropped
            // because it is not numeric.
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                if (isKeyField(entry.getKey())) {
                    continue;
                }
                BigDecimal v = toDecimal(entry.getValue());
                if (v != null) {
                    mt.getValues().put(entry.getKey(), v);
                }
            }
            result.add(mt);
        }
        log.info("DataGather: assembly {} rows of period {}", result.size(), ebPeriod);
        return result;
    }

    private static boolean isKeyField(String key) {
        for (String f : KEY_FIELDS) {
            if (f.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty text gives null; numbers are cut to a long, so 3.9 becomes 3; unparsable text such as
     * "abc" gives null rather than an exception.
     */
    private static Long toLong(Object v) {
        if (v == null || v.toString().isEmpty()) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return Long.valueOf(v.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String toStr(Object v) {
        return v == null ? null : v.toString();
    }

    /**
     * Non-BigDecimal numbers go through toString, so a Double 0.1 becomes 0.1 instead of its exact
     * binary expansion; any other type returns null.
     */
    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return null;
    }
}
