/*
 * Reads report-variable values from eb_reportvarvalue for a scheme assignment, a task or a scheme.
 * Each public reader builds a filter on source type and source id through base, then adds its own
 * conditions. query folds the matching rows into a map of variable to (dimension to member).
 * getRealDimByVar picks one member from such a map for a variable on a dimension, and throws a
 * business exception when none is set.
 */
package kd.epm.eb.spread.utils.ReportVar;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表变量的取值。变量取值保存在 eb_reportvarvalue：model、sourcetype（schemeassign 方案分配 / tasklist 任务 / scheme 方案）、
 * sourceid、processtype、type、template（0 表示全部模板）、variable 变量编码、dimension 维度编码、member 成员编码。
 * 取值结果为 变量编码 -> (维度编码 -> 成员编码)。
 */
public class ReportVarUtil {

    public static final String ENTITY = "eb_reportvarvalue";

    public static final String SOURCE_SCHEME_ASSIGN = "schemeassign";

    public static final String SOURCE_TASK_LIST = "tasklist";

    public static final String SOURCE_SCHEME = "scheme";

    private ReportVarUtil() {
    }

    /**
     * 方案分配上的变量取值
     */
    public static Map<String, Map<String, String>> getVarValues(String processType, Long modelId, Long schemeAssignId, String type) {
        QFilter filter = base(modelId, SOURCE_SCHEME_ASSIGN, schemeAssignId);
        // A null processType or type leaves that condition out, which widens the match.
        if (processType != null) {
            filter.and("processtype", QCP.equals, processType);
        }
        if (type != null) {
            filter.and("type", QCP.equals, type);
        }
        return query(filter);
    }

    /**
     * 任务上的变量取值（适用于该模板或全部模板）
     */
    public static Map<String, Map<String, String>> getVarValueByTaskList(Long modelId, Long taskListId, Long templateId) {
        QFilter filter = base(modelId, SOURCE_TASK_LIST, taskListId);
        // Matches rows bound to this template or to all templates (template 0). A null templateId
        // therefore matches only the all-templates rows.
        filter.and(new QFilter("template", QCP.equals, templateId == null ? 0L : templateId).or(new QFilter("template", QCP.equals, 0L)));
        return query(filter);
    }

    /**
     * 方案上的变量取值
     */
    public static Map<String, Map<String, String>> getVarValuesByScheme(Long modelId, Long schemeId) {
        return query(base(modelId, SOURCE_SCHEME, schemeId));
    }

    /**
     * 变量在该维度上的实际成员编码
     */
    public static String getRealDimByVar(Long modelId, String varNumber, String dimNumber, Map<String, Map<String, String>> varValues) {
        Map<String, String> values = varValues == null ? null : varValues.get(varNumber);
        String member = null;
        if (values != null) {
            member = values.get(dimNumber);
            // If the variable has no value for this dimension but exactly one value overall, that
            // value is used. For example, {V1: {Entity: E01}} asked for Period returns E01, while
            // a variable with values on two dimensions gets no fallback.
            if (member == null && values.size() == 1) {
                member = values.values().iterator().next();
            }
        }
        if (member == null || member.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("%1维度变量%2没有设置值，请在方案中设置。", "ReportVarUtil_1", "epm-eb-spread",
                    dimNumber, varNumber));
        }
        return member;
    }

    private static QFilter base(Long modelId, String sourceType, Long sourceId) {
        QFilter filter = new QFilter("sourcetype", QCP.equals, sourceType).and("sourceid", QCP.equals, sourceId);
        // A null or zero model id drops the model condition, so rows of every model match.
        if (modelId != null && modelId != 0L) {
            filter.and("model", QCP.equals, modelId);
        }
        return filter;
    }

    private static Map<String, Map<String, String>> query(QFilter filter) {
        Map<String, Map<String, String>> result = new HashMap<>(16);
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "variable,dimension,member", filter.toArray());
        for (DynamicObject row : rows) {
            String member = row.getString("member");
            // Rows with an empty member are skipped. When two rows share the same variable and
            // dimension, the later row overwrites the earlier one, following query order.
            if (member == null || member.isEmpty()) {
                continue;
            }
            result.computeIfAbsent(row.getString("variable"), k -> new HashMap<>(4)).put(row.getString("dimension"), member);
        }
        return result;
    }
}
