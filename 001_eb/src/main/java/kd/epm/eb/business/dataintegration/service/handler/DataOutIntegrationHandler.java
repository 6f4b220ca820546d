/*
 * Exports budget data from the multidimensional store into the scheme's database table, then
 * notifies the integration platform. init checks the table name, fixes the query scope in
 * queryMembers and sets the ordered target field set that becomes the table's columns; it must run
 * before readData. readData turns each non-null cell into a row keyed by dimension number plus
 * VALUE_KEY. convertData maps those rows through the dimension, member and metric mappings and
 * merges rows with equal target dimension values. saveData writes the merged rows, and finish
 * calls the platform trigger.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricType;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.EasOutIntegrationCusContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationInService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 输出方案：从多维库读取方案范围内的预算数据，按维度映射（来源=预算维度，目标=目标字段）、成员映射、
 * 度量映射转为目标行，写入方案的数据表（列名 f+目标字段），再通知集成平台推送到目标系统。
 */
public class DataOutIntegrationHandler extends DataIntegrationHandler {

    /**
     * Key under which readData stores a cell's value in each row map and from which convertData
     * reads it back; it must not equal any dimension number, or that column would be overwritten.
     */
    public static final String VALUE_KEY = "__value";

    /**
     * Set once by init; readData uses it both as the query scope and, when the reader reports no
     * selected dimensions, as the column order. It is null before init runs.
     */
    private Map<String, Set<String>> queryMembers;

    protected DataIntegration getOut() {
        return (DataIntegration) getDataIntegration();
    }

    @Override
    public IntegrationCusContext init(IntegrationContext globalContext) {
        IntegrationCusContext base = super.init(globalContext);
        DataIntegration di = getOut();
        // The table name is checked first because saveData and finish both depend on it; a null or
        // blank name stops the run with a business exception.
        if (di.getTableName() == null || di.getTableName().trim().isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("集成方案%1没有配置数据表。", "CustomDataInIntegrationHandler_1",
                    "epm-eb-business", di.getNumber()));
        }
        queryMembers = buildQueryMembers();
        EasOutIntegrationCusContext cus = new EasOutIntegrationCusContext(base);
        // Insertion order matters here: dimension targets come first, then metric targets, and
        // saveData uses this same order for the DDL and insert columns. Equal names collapse into
        // one column.
        Set<String> targetFields = new LinkedHashSet<>(16);
        for (DataIntegrationDimMap map : getDimMap().values()) {
            targetFields.add(map.getDimtarget());
        }
        Set<Integer> numberIdx = new HashSet<>(4);
        if (isMultiMetric()) {
            for (DataIntegrationMetricMap metricMap : di.getMetMapList()) {
                targetFields.add(metricMap.getMetrictarget());
            }
        } else {
            // In single-metric mode there is one value column, named after srcsinglemetric or
            // "value" when that is null; convertData writes the cell value under the same key.
            targetFields.add(di.getSrcsinglemetric() == null ? "value" : di.getSrcsinglemetric());
        }
        // Records the positions of fields equal to srcsinglemetric. Example: fields [org, acct,
        // amt] with srcsinglemetric "amt" give {2}. In multi-metric mode a position is recorded
        // only if some target field has that same name.
        int i = 0;
        for (String f : targetFields) {
            if (di.getSrcsinglemetric() != null && f.equals(di.getSrcsinglemetric())) {
                numberIdx.add(i);
            }
            i++;
        }
        cus.setTarNameFieldSet(targetFields);
        cus.setNumberCellsIndex(numberIdx);
        cus.setCurrentCmdIndex(0);
        return cus;
    }

    private boolean isMultiMetric() {
        DataIntegration di = getOut();
        // Multi-metric needs both a type other than SINGLE and at least one metric mapping, so an
        // empty mapping list falls back to single mode whatever the type says.
        return !DataIntegrationMetricType.SINGLE.getCode().equals(di.getSrcmetrictype()) && !di.getMetMapList().isEmpty();
    }

    /**
     * 各维度的取数成员：有过滤成员用过滤成员，有映射的维度取明细成员，未映射的维度取默认成员
     */
    private Map<String, Set<String>> buildQueryMembers() {
        IModelCacheHelper modelCache = getModelCacheHelper();
        Long datasetId = getOut().getDatasetid();
        // Maps each dimension number to the view whose members are listed below.
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
        // Only mappings with a source dimension count as mapped; mappings that write a constant
        // member do not widen the query.
        Set<String> mappedDims = new HashSet<>(16);
        for (DataIntegrationDimMap map : getDimMap().values()) {
            if (map.getDimsource() != null) {
                mappedDims.add(map.getDimsource());
            }
        }
        Map<String, Set<String>> result = new LinkedHashMap<>(16);
        for (Dimension dim : modelCache.getDimensionList(datasetId)) {
            String dimNumber = dim.getNumber();
            Set<String> numbers = new LinkedHashSet<>(16);
            // A configured member filter takes priority over every other rule for that dimension.
            List<Member> filter = getMemberFilters().get(dimNumber);
            if (filter != null) {
                filter.forEach(m -> numbers.add(m.getNumber()));
            } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber) && isMultiMetric()) {
                getOut().getMetMapList().forEach(m -> numbers.add(m.getMetricsource()));
            } else if (mappedDims.contains(dimNumber)) {
                for (Member m : modelCache.getMembers(viewMap.get(dimNumber), dimNumber)) {
                    // Mapped dimensions read leaf members only; for Account, a leaf is also kept
                    // only if its dataset id equals the scheme's dataset.
                    if (m.isLeaf() && (!SysDimensionEnum.Account.getNumber().equals(dimNumber) || datasetId.equals(m.getDatasetId()))) {
                        numbers.add(m.getNumber());
                    }
                }
            } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
                // Dimensions that are unmapped and unfiltered are pinned to one fixed member each,
                // so the query returns one slice instead of every member combination.
                numbers.add("CurrentPeriod");
            } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                numbers.add("EntityInput");
            } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
                numbers.add("ICTotal");
            } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                numbers.add("Money");
            } else {
                // Any other unmapped dimension takes the first member with no parent (null or 0);
                // if there is none, its set stays empty.
                for (Member m : modelCache.getMembers(viewMap.get(dimNumber), dimNumber)) {
                    if (m.getParentId() == null || m.getParentId() == 0L) {
                        numbers.add(m.getNumber());
                        break;
                    }
                }
            }
            // Every dimension of the dataset gets an entry, in the dimension list's order, even
            // when its set is empty.
            result.put(dimNumber, numbers);
        }
        return result;
    }

    @Override
    public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        List<Map<String, Object>> rows = new ArrayList<>(256);
        // try-with-resources closes the reader even if building a row throws.
        try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(new QueryRequest(getModelId(), getOut().getDatasetid(), queryMembers), null)) {
            // Dimension names pair with the cell array by position, so the fallback relies on
            // queryMembers keeping insertion order.
            List<String> dims = reader.getSelectDims() != null && !reader.getSelectDims().isEmpty() ? reader.getSelectDims() : new ArrayList<>(queryMembers.keySet());
            while (reader.hasNext()) {
                // Element 0 is the cell value; elements 1 onward are member numbers in the order
                // of dims.
                Object[] next = reader.next();
                // Cells with no value produce no row and are not counted anywhere.
                if (next[0] == null) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>(dims.size() + 1);
                // The loop is bounded by both lengths, so a shorter or longer cell array never
                // indexes past either one.
                for (int i = 1; i < next.length && i - 1 < dims.size(); i++) {
                    row.put(dims.get(i - 1), next[i]);
                }
                row.put(VALUE_KEY, next[0]);
                rows.add(row);
            }
        }
        // The whole result is read in one call, and setEndRead(true) signals that no further read
        // round follows.
        cusContext.setSourceRowData(rows);
        cusContext.setEndRead(true);
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        EasOutIntegrationCusContext cus = (EasOutIntegrationCusContext) cusContext;
        List<Map<String, Object>> source = cus.getSourceRowData();
        // Target rows are keyed by the JSON of their dimension values; the linked map keeps the
        // order in which keys first appear.
        Map<String, Map<String, Object>> targets = new LinkedHashMap<>(source == null ? 0 : source.size());
        boolean multi = isMultiMetric();
        Map<String, String> metricTarget = new HashMap<>(8);
        // Maps a source metric number to its target column; duplicate sources keep the last
        // mapping.
        getOut().getMetMapList().forEach(m -> metricTarget.put(m.getMetricsource(), m.getMetrictarget()));
        int failed = 0;
        for (Map<String, Object> row : source == null ? new ArrayList<Map<String, Object>>(0) : source) {
            Map<String, Object> target = new LinkedHashMap<>(16);
            String err = null;
            for (DataIntegrationDimMap map : getDimMap().values()) {
                String value;
                // A mapping with no source dimension writes the constant member number dimmembnum
                // into every row.
                if (map.getDimsource() == null || map.getDimsource().isEmpty()) {
                    value = map.getDimmembnum();
                } else {
                    String number = row.get(map.getDimsource()) == null ? null : row.get(map.getDimsource()).toString();
                    MemberMapPPO mapPPO = map.getDimmembmapid() == null ? null : getMemberMap().get(map.getDimmembmapid());
                    // Without a member map the source member number passes through unchanged; with
                    // one, the mapped value replaces it.
                    value = mapPPO == null ? number : mapPPO.getMemberMapVal(number, map.isUseSourceFieldName());
                    // Only a failed member-map lookup is an error. The row is abandoned at the
                    // first such dimension, while a null number with no member map is written as
                    // null.
                    if (value == null && mapPPO != null) {
                        err = ResManager.loadResFormat("维度%1的成员%2没有成员映射。", "DataOutIntegrationHandler_1", "epm-eb-business",
                                map.getDimsource(), number);
                        break;
                    }
                }
                target.put(map.getDimtarget(), value);
            }
            // A failed row is logged with its error, counted, and left out of the target rows.
            if (err != null) {
                failed++;
                addDetailLog(err, row, cus);
                continue;
            }
            // The key is built before any metric value is added, so rows that differ only in
            // metric merge into one. Example: (E01, A01, Money=5) and (E01, A01, Qty=3) with
            // targets org and acct share the key {"org":"E01","acct":"A01"} and give one row
            // holding both metric columns.
            String key = JSON.toJSONString(target);
            // For a repeated key this returns the row already stored, so values accumulate there;
            // otherwise the new target itself is stored.
            Map<String, Object> merged = targets.computeIfAbsent(key, k -> target);
            Object val = row.get(VALUE_KEY);
            if (multi) {
                String metric = String.valueOf(row.get(SysDimensionEnum.Metric.getNumber()));
                // The metric member is read from the row's Metric column; a metric with no target
                // column is dropped silently.
                String field = metricTarget.get(metric);
                if (field != null) {
                    merged.put(field, val);
                }
            } else {
                // A later row with the same key overwrites the earlier value in this column.
                merged.put(getOut().getSrcsinglemetric() == null ? "value" : getOut().getSrcsinglemetric(), val);
            }
            // When logAllMapData is set, every row that mapped is also logged, with a null error.
            if (logAllMapData) {
                addDetailLog(null, row, cus);
            }
        }
        cus.setTargetRowData(new ArrayList<>(targets.values()));
        // Failures add to the context's running count instead of replacing it.
        cus.setFailCnt(cus.getFailCnt() + failed);
    }

    @Override
    public void selDataCountInfo(IntegrationCusContext cusContext) {
        // The sync count grows by the number of source rows. Success is source minus the context's
        // fail count, never below zero: 10 rows with 3 failed add 10 and 7.
        int source = cusContext.getSourceRowData() == null ? 0 : cusContext.getSourceRowData().size();
        cusContext.setSynCount(cusContext.getSynCount() + source);
        cusContext.setSuccessCnt(cusContext.getSuccessCnt() + Math.max(0, source - cusContext.getFailCnt()));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void saveData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        EasOutIntegrationCusContext cus = (EasOutIntegrationCusContext) cusContext;
        List<Map<String, Object>> rows = cus.getTargetRowData();
        String table = getOut().getTableName();
        DBRoute route = DBRoute.of("epm");
        // The column order comes from the field set built in init and must match the order of the
        // parameters below.
        List<String> fields = new ArrayList<>(cus.getTarNameFieldSet());
        // A missing table is created with every target as a varchar(255) column named "f" plus the
        // lower-cased field, so "Account" becomes "faccount".
        if (!DB.exitsTable(route, table)) {
            StringBuilder ddl = new StringBuilder("create table ").append(table).append(" (");
            for (int i = 0; i < fields.size(); i++) {
                ddl.append(i == 0 ? "" : ", ").append("f").append(fields.get(i).toLowerCase()).append(" varchar(255)");
            }
            DB.execute(route, ddl.append(")").toString());
        } else if (globalContext.getExecuteCondition() != null && globalContext.getExecuteCondition().isDelOldData()) {
            DB.execute(route, "delete from " + table);
        }
        // With no rows, the table is still created or cleared before returning.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (");
        StringBuilder marks = new StringBuilder();
        // Columns and placeholders are built in the same loop, so their counts always match.
        for (int i = 0; i < fields.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append("f").append(fields.get(i).toLowerCase());
            marks.append(i == 0 ? "?" : ", ?");
        }
        sql.append(") values (").append(marks).append(")");
        List<Object[]> params = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            Object[] p = new Object[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                Object v = row.get(fields.get(i));
                // Every value is stored as its string form; a field the row lacks is written as
                // null.
                p[i] = v == null ? null : v.toString();
            }
            params.add(p);
        }
        DB.executeBatch(route, sql.toString(), params);
        // The command index is advanced only after the batch insert has run.
        cus.setCurrentCmdIndex(cus.getCurrentCmdIndex() + 1);
    }

    /**
     * 写完后通知集成平台推送
     */
    @Override
    public void finish(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        // The base class's finish runs before the platform is notified.
        super.finish(globalContext, cusContext);
        Long triggerId = getOut().getTriggerid();
        // The platform is called only when a trigger id is set and non-zero.
        if (triggerId != null && triggerId != 0L) {
            Map<String, Object> param = new LinkedHashMap<>(4);
            param.put("trigger_id", triggerId);
            param.put("scheme_id", getOut().getId());
            param.put("table_name", getOut().getTableName());
            // The three parameters are passed as a single JSON string argument.
            DispatchServiceHelper.invokeBizService(DataIntegrationInService.ISC_CLOUD, DataIntegrationInService.ISC_APP,
                    DataIntegrationInService.ISC_SERVICE, DataIntegrationInService.ISC_METHOD, new Object[]{JSON.toJSONString(param)});
        }
    }
}
