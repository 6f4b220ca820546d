/*
 * Pulls source data from the bcm data query service one (year, period) pair per readData call and
 * maps it into budget cells. init resolves the source model number and builds the ordered period
 * list from the leaf BudgetPeriod and Period members. Both are kept in fields, so init must run
 * before readData. Each read stores the rows and a dims-name-to-column index in the
 * BcmIntegrationCusContext. getFieldValue resolves source fields through that index, and
 * selToKdCell turns the last column into the cell value.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.dataintegration.entity.BcmDataIntegration;
import kd.epm.eb.business.dataintegration.entity.BcmDataQParam;
import kd.epm.eb.business.dataintegration.entity.BcmPYParam;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.context.BcmIntegrationCusContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;

/**
 * 合并（BCM）输入方案：按预算期间逐个（财年 FY2024、期间 M_M01）调用合并报表的数据查询服务
 * BcmDataQueryMsService.queryData，结果为 {dims:[维度编码...], data:[[成员编码..., 值]]}，按维度映射写入预算。
 */
public class BcmDataInIntegrationHandler extends DataInIntegrationHandler {

    public static final String BCM_DATA_SERVICE = "BcmDataQueryMsService";

    /**
     * One entry per distinct leaf period number that contains a dot, in first-seen order. The list
     * is rebuilt by every init call.
     */
    private List<BcmPYParam> periods;

    private String srcModelNumber;

    /**
     * The cast fails with ClassCastException for any other scheme type. The factory pairs this
     * handler only with BcmDataIntegration.
     */
    protected BcmDataIntegration getBcm() {
        return (BcmDataIntegration) getDataIntegration();
    }

    @Override
    public IntegrationCusContext init(IntegrationContext globalContext) {
        // The base init runs first because it fills the member filters and dim map that are read
        // further down.
        IntegrationCusContext base = super.init(globalContext);
        BcmDataIntegration bcm = getBcm();
        // A null source model id skips the query, so a null id and an unknown id both end in the
        // same exception.
        DynamicObject model = bcm.getSrcModelId() == null ? null
                : QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter("id", "=", bcm.getSrcModelId()).toArray());
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("合并集成方案的来源体系不存在。", "BcmDataInIntegrationHandler_1", "epm-eb-business"));
        }
        srcModelNumber = model.getString("number");
        periods = new ArrayList<>(16);
        Set<String> ebPeriods = new LinkedHashSet<>(16);
        // BudgetPeriod members are collected before Period members, and only leaves are kept. The
        // LinkedHashSet drops a number that appears under both dimensions while keeping its first
        // position.
        for (String dim : new String[]{SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Period.getNumber()}) {
            List<Member> members = getMemberFilters().get(dim);
            if (members != null) {
                members.stream().filter(Member::isLeaf).forEach(member -> ebPeriods.add(member.getNumber()));
            }
        }
        // The text before the first dot becomes the year and the rest becomes the period, with
        // "M_" prefixed only when the period starts with "M". For example, "FY2023.M12" gives year
        // FY2023 and period M_M12, while "FY2023.Q4" keeps period Q4. A number with no dot, or a
        // leading dot (index 0), is skipped.
        for (String ebPeriod : ebPeriods) {
            int idx = ebPeriod.indexOf('.');
            if (idx > 0) {
                String year = ebPeriod.substring(0, idx);
                String period = ebPeriod.substring(idx + 1);
                periods.add(new BcmPYParam(period.startsWith("M") ? "M_" + period : period, year));
            }
        }
        // The read cursor starts at the first period. The dims index starts empty, so field
        // lookups before the first read find nothing.
        BcmIntegrationCusContext cus = new BcmIntegrationCusContext(base);
        cus.setCurrentPeriodIndex(0);
        cus.setDimIndex(new HashMap<>(16));
        return cus;
    }

    @Override
    public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        BcmIntegrationCusContext cus = (BcmIntegrationCusContext) cusContext;
        int index = cus.getCurrentPeriodIndex();
        // With no periods, or once they are used up, the call returns an empty batch flagged as
        // the end instead of querying.
        if (index >= periods.size()) {
            cus.setSourceRowData(new ArrayList<>(0));
            cus.setEndRead(true);
            return true;
        }
        BcmPYParam py = periods.get(index);
        cus.setCurrentPY(py);
        BcmDataQParam param = new BcmDataQParam();
        param.setExcludeDynaData(true);
        param.setIncludeNull(false);
        param.setIncludeName(false);
        param.setIgnorePermission(true);
        // Year and Period are pinned to the current pair, so one call returns only that period's
        // data.
        Map<String, String> fix = new HashMap<>(4);
        fix.put("Year", py.getYearNumber());
        fix.put("Period", py.getPeriodNumber());
        param.setFixDim(fix);
        List<BcmDataQParam.MemberRange> filters = new ArrayList<>(4);
        List<SimpleObject> range = getBcm().getSrcRangeMembers();
        // The Entity filter is added only when the scheme lists source range members, using the
        // RangeEnum.ALL index as the range type. Without members, the query is not narrowed by
        // entity.
        if (range != null && !range.isEmpty()) {
            List<String> orgs = new ArrayList<>(range.size());
            range.forEach(org -> orgs.add(org.getNumber()));
            filters.add(new BcmDataQParam.MemberRange("Entity", String.valueOf(RangeEnum.ALL.getIndex()), orgs));
        }
        param.setFilters(filters);
        // Requested dimensions are the comma-separated dimsource values of every dim map, trimmed
        // and deduplicated. They follow the map's iteration order. Column positions are read from
        // the response's dims, not from this list.
        List<String> showDims = new ArrayList<>(16);
        for (DataIntegrationDimMap map : getDimMap().values()) {
            if (map.getDimsource() != null && !map.getDimsource().isEmpty()) {
                for (String s : map.getDimsource().split(",")) {
                    if (!showDims.contains(s.trim())) {
                        showDims.add(s.trim());
                    }
                }
            }
        }
        param.setShowDims(showDims);
        Object result = DispatchServiceHelper.invokeBizService("fi", "bcm", BCM_DATA_SERVICE, "queryData",
                new Object[]{srcModelNumber, JSON.toJSONString(param)});
        List<List<String>> rows = new ArrayList<>(256);
        if (result != null) {
            JSONObject json = JSON.parseObject(result.toString());
            // A response is treated as failed only when it carries a success key whose value is
            // false. A response with no success key passes, because containsKey must also hold.
            if (!json.getBooleanValue("success") && json.containsKey("success")) {
                throw new KDBizException(ResManager.loadResFormat("数据查询失败（%1）。", "BcmDataInIntegrationHandler_2",
                        "epm-eb-business", json.getString("message")));
            }
            // The index maps each returned dimension code to its column. For dims
            // ["Entity","Account"], Entity is 0 and Account is 1. It replaces the previous batch's
            // index, so a batch must be converted before the next read.
            JSONArray dims = json.getJSONArray("dims");
            Map<String, Integer> dimIndex = new HashMap<>(16);
            for (int i = 0; dims != null && i < dims.size(); i++) {
                dimIndex.put(dims.getString(i), i);
            }
            cus.setDimIndex(dimIndex);
            JSONArray data = json.getJSONArray("data");
            // Every cell is kept as a string, including the trailing value column that selToKdCell
            // reads.
            for (int i = 0; data != null && i < data.size(); i++) {
                JSONArray r = data.getJSONArray(i);
                List<String> row = new ArrayList<>(r.size());
                for (int j = 0; j < r.size(); j++) {
                    row.add(r.getString(j));
                }
                rows.add(row);
            }
        }
        // A null service result still yields an empty batch, and the cursor still moves past this
        // period.
        cus.setSourceRowData(rows);
        cus.setCurrentPeriodIndex(index + 1);
        // The end flag is set on the call that reads the last period, not on a later empty call.
        // With three periods, the third call, at index 2, returns true.
        boolean end = index + 1 >= periods.size();
        cus.setEndRead(end);
        return end;
    }

    @Override
    public void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        coverToEbData(globalContext, cusContext);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Pair<String, String> getFieldValue(Object row, IntegrationCusContext cusContext, String field) {
        BcmIntegrationCusContext cus = (BcmIntegrationCusContext) cusContext;
        List<String> values = (List<String>) row;
        String[] fields = field == null ? new String[]{null} : field.split(",");
        for (String f : fields) {
            if (f == null) {
                continue;
            }
            String key = f.trim();
            String val = null;
            if ("Year".equals(key) || "Period".equals(key)) {
                val = "Year".equals(key) ? cus.getCurrentPY().getYearNumber() : cus.getCurrentPY().getPeriodNumber();
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(key)) {
                val = cus.getCurrentPY().getEbPeriodStr();
            } else {
                Integer idx = cus.getDimIndex().get(key);
                if (idx != null && idx < values.size()) {
                    val = values.get(idx);
                }
            }
            if (val != null && !val.isEmpty()) {
                return new Pair<>(key, val);
            }
        }
        return new Pair<>(fields[0], null);
    }

    @SuppressWarnings("unchecked")
    @Override
    void selToKdCell(List<IKDCell> cells, String[] dimMemberNums, Object rowData, int metricIndex, Dimension metricDim,
                     IntegrationCusContext cusContext) {
        List<String> row = (List<String>) rowData;
        // The member array is copied so that filling in the metric does not change the caller's
        // array.
        String[] members = Arrays.copyOf(dimMemberNums, dimMemberNums.length);
        if (metricIndex >= 0 && members[metricIndex] == null) {
            // When a metric column exists but no member was mapped, the cell falls back to the
            // member number "Money".
            members[metricIndex] = "Money";
        }
        // The value is the row's last column. An empty row or a blank value becomes zero, and
        // non-numeric text makes the BigDecimal constructor throw NumberFormatException.
        String value = row.isEmpty() ? null : row.get(row.size() - 1);
        IKDCell cell = KDCell.of(members);
        cell.setValue(KDValue.valueOf(value == null || value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value)));
        cells.add(cell);
    }
}
