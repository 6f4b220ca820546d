/*
 * Resolves report variables into member numbers for one model. Variable definitions are read per
 * model from the variable entity, and assigned values come from the scheme-assignment or task-list
 * variable tables. Those values are turned into a map of dimension number -> variable number ->
 * member number. getVarValues, getVarValueByTaskList and getVarValuesByScheme all go through
 * queryVarValues, which reads a member id from each row's JSON and then uses the model cache to
 * turn variable ids and member ids into numbers. The lookup methods take such a map and return one
 * variable's member, either throwing a KDBizException with a given message or returning null when
 * no value is set.
 */
package kd.epm.eb.common.var;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.variable.VariableDto;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 报表变量：变量定义在 eb_periodvariable（number、name、dimension、grouptype、model），
 * 取值保存在 t_eb_schemevariable（编制方案分配）/ t_eb_taskvariableset（任务列表），
 * 每行 fvariablenumber 为变量id，fvariablejsontext 为 {"id": 成员id}。
 * 变量取值结构：维度编码 -> 变量编码 -> 成员编码。
 */
public class ReportVarUtil {

    private static final Log log = LogFactory.getLog(ReportVarUtil.class);

    /**
     * Entity holding variable definitions; queryAllVariable queries it by model and queryVarValues
     * queries it by variable id.
     */
    private static final String ENTITY_VARIABLE = "eb_periodvariable";

    private ReportVarUtil() {
    }

    /** 体系下所有变量：变量编码 -> 变量 */
    public static Map<String, VariableDto> queryAllVariable(Long modelId) {
        // LinkedHashMap keeps the query's row order; when IDUtils.isNull reports the model id as
        // unset, this empty map is returned without querying.
        Map<String, VariableDto> map = new LinkedHashMap<>(16);
        if (IDUtils.isNull(modelId)) {
            return map;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_VARIABLE,
                "id, number, name, dimension, grouptype",
                new QFilter[]{new QFilter("model", "=", modelId)});
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject row : rows) {
            // A dimension id not found in the model cache leaves the variable's dimension number
            // null instead of dropping the variable.
            Dimension dimension = modelCache.getDimension(row.getLong("dimension"));
            // Rows with the same variable number overwrite each other, so the last row read wins.
            map.put(row.getString("number"), new VariableDto(row.getLong("id"), row.getString("number"),
                    row.getString("name"), dimension == null ? null : dimension.getNumber(), row.getString("grouptype")));
        }
        return map;
    }

    /**
     * 变量的实际成员，没有取值时报错
     */
    public static String getRealDimByVar(Long modelId, String number, String dimNumber,
            Map<String, Map<String, String>> varValues) {
        // Builds the localized message naming the dimension and the variable, then delegates; a
        // missing or empty value throws it.
        String msg = ResManager.loadResFormat("%1维度变量%2没有设置值。", "ReportVarUtil_0", "epm-eb-common",
                dimNumber, number);
        return transVarNumToRealNum(modelId, dimNumber, number, varValues, msg);
    }

    /**
     * 变量的实际成员集合：先取变量取值，没有时报错 msg
     */
    public static Set<String> getRealDimByVar(Long modelId, String number, String dimNumber,
            Map<String, Map<String, Set<String>>> varValues, String msg, DynamicObjectCollection varList) {
        // A null map, a missing dimension or a missing variable all fall through to varList
        // instead of failing here.
        Map<String, Set<String>> dimValues = varValues == null ? null : varValues.get(dimNumber);
        Set<String> values = dimValues == null ? null : dimValues.get(number);
        if (values != null && !values.isEmpty()) {
            // Returns a copy in insertion order, so callers can change the set without touching
            // varValues.
            return new LinkedHashSet<>(values);
        }
        if (varList != null) {
            Set<String> result = new LinkedHashSet<>(2);
            for (DynamicObject row : varList) {
                // Rows whose type lacks a number or value property are skipped. Every matching
                // non-empty value is collected, e.g. two rows for the same variable with values A
                // and B give {A, B}.
                if (row.getDynamicObjectType().getProperties().containsKey("number")
                        && row.getDynamicObjectType().getProperties().containsKey("value")
                        && number.equals(row.getString("number")) && StringUtils.isNotEmpty(row.getString("value"))) {
                    result.add(row.getString("value"));
                }
            }
            if (!result.isEmpty()) {
                return result;
            }
        }
        // Reached when neither source gives a value, including when varList is null.
        throw new KDBizException(msg);
    }

    /**
     * 变量编码转成实际成员编码，没有取值时报错 msg
     */
    public static String transVarNumToRealNum(Long modelId, String dimNumber, String number,
            Map<String, Map<String, String>> varValues, String msg) {
        // Example: varValues {Year: {@BaseY: FY2024}} with dimNumber Year and number @BaseY
        // returns FY2024; an empty string counts as missing and throws msg.
        Map<String, String> dimValues = varValues == null ? null : varValues.get(dimNumber);
        String value = dimValues == null ? null : dimValues.get(number);
        if (StringUtils.isEmpty(value)) {
            throw new KDBizException(msg);
        }
        return value;
    }

    /**
     * 从 "变量编码!变量编码" -> 成员编码 的取值中取变量的成员编码，没有时返回 null
     */
    public static String getVarValueNoError(Long modelId, String varNum, Map<String, String> numMap, String dimNumber) {
        if (numMap == null || varNum == null) {
            return null;
        }
        // The exact key varNum!varNum is preferred. Otherwise the first key starting with varNum!
        // in the map's iteration order wins, e.g. for @BaseY the key @BaseY!@NextY is used when
        // @BaseY!@BaseY is absent.
        String value = numMap.get(varNum + "!" + varNum);
        if (value != null) {
            return value;
        }
        for (Map.Entry<String, String> entry : numMap.entrySet()) {
            if (entry.getKey().startsWith(varNum + "!")) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 编制方案分配（REPORT）或任务列表（TASK）的变量取值
     *
     * @param processType {@link ProcessTypeEnum#getNumber()}
     * @param sourceId    方案分配id或任务列表id
     */
    public static Map<String, Map<String, String>> getVarValues(String processType, Long modelId, Long sourceId,
            String status) {
        // Any processType other than the TASK number, including null, reads the scheme-assignment
        // table.
        String table = ProcessTypeEnum.TASK.getNumber().equals(processType) ? "t_eb_taskvariableset" : "t_eb_schemevariable";
        return queryVarValues(modelId, table, sourceId);
    }

    /** 任务列表的变量取值 */
    public static Map<String, Map<String, String>> getVarValueByTaskList(Long modelId, Long taskListId, Long templateId) {
        // Reads the same table that getVarValues reads for TASK.
        return queryVarValues(modelId, "t_eb_taskvariableset", taskListId);
    }

    /** 编制方案下各分配的变量取值（后者覆盖前者） */
    public static Map<String, Map<String, String>> getVarValuesByScheme(Long modelId, Long schemeId) {
        Map<String, Map<String, String>> result = new HashMap<>(8);
        // A null scheme id gives an empty mutable map.
        if (IDUtils.isNull(schemeId)) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        // Each assignment of the scheme is read in query order. Values are merged per dimension,
        // so a later assignment overwrites an earlier one's value for the same variable, while
        // variables found only in earlier assignments stay.
        sql.append("select fid from t_eb_schemeassign where fmodelid = ? and fschemeid = ?", modelId, schemeId);
        // try-with-resources closes the DataSet even if a nested queryVarValues call throws.
        try (DataSet ds = DB.queryDataSet("queryVarSchemeAssign", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                queryVarValues(modelId, "t_eb_schemevariable", row.getLong("fid"))
                        .forEach((dim, values) -> result.computeIfAbsent(dim, k -> new HashMap<>(4)).putAll(values));
            }
        }
        return result;
    }

    private static Map<String, Map<String, String>> queryVarValues(Long modelId, String table, Long sourceId) {
        Map<String, Map<String, String>> result = new HashMap<>(8);
        // Returns an empty mutable map when either id is unset, but the final return gives an
        // immutable empty map, so callers must not add to results.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(sourceId)) {
            return result;
        }
        // Variable id -> member id; a later row for the same variable id replaces the earlier one.
        Map<Long, Long> varToMember = new LinkedHashMap<>(8);
        SqlBuilder sql = new SqlBuilder();
        // The table name is joined into the SQL text and only the source id is bound; fid is the
        // assignment or task-list id.
        sql.append("select fvariablenumber, fvariablejsontext from " + table + " where fid = ?", sourceId);
        try (DataSet ds = DB.queryDataSet("queryVarValues", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                String json = row.getString("fvariablejsontext");
                if (StringUtils.isEmpty(json)) {
                    continue;
                }
                try {
                    // Malformed JSON is logged and its row is skipped instead of aborting the
                    // whole query; JSON without an id key is skipped silently.
                    Map<?, ?> memberMap = JSON.parseObject(json, Map.class);
                    Object memberId = memberMap == null ? null : memberMap.get("id");
                    if (memberId != null) {
                        varToMember.put(row.getLong("fvariablenumber"), IDUtils.toLong(memberId));
                    }
                } catch (Exception e) {
                    log.warn("variable json error: " + json);
                }
            }
        }
        if (varToMember.isEmpty()) {
            return result;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // A single query over all collected variable ids avoids one lookup per row.
        DynamicObjectCollection vars = QueryServiceHelper.query(ENTITY_VARIABLE,
                "id, number, dimension",
                new QFilter[]{new QFilter("id", "in", varToMember.keySet())});
        for (DynamicObject var : vars) {
            Dimension dimension = modelCache.getDimension(var.getLong("dimension"));
            // Variables whose dimension or member is not in the model cache are dropped from the
            // result.
            if (dimension == null) {
                continue;
            }
            String dimNumber = dimension.getNumber();
            Member member = modelCache.getMember(dimNumber, varToMember.get(var.getLong("id")));
            if (member != null) {
                result.computeIfAbsent(dimNumber, k -> new HashMap<>(4)).put(var.getString("number"), member.getNumber());
            }
        }
        // An empty result is swapped for the immutable empty map.
        return result.isEmpty() ? Collections.emptyMap() : result;
    }
}
