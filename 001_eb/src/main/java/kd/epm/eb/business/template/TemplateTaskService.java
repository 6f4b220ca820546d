/*
 * Works out, for each budget report template, the dimension members it covers, so templates can be
 * bound as dimension objects. Template ids are first turned, in pages of 300, into task-list ids,
 * scheme ids and scheme-assignment ids read from the epm database. Each template's layout (parsed
 * model or column config) is then read, and the variables in it are replaced with values from task
 * lists, scheme assignments or schemes. Entity members come from task processes and scheme orgs,
 * expanded through the model cache. Id-keyed maps local to each call hold variable values and
 * expanded entity members, so a shared value is fetched only once per call.
 */
package kd.epm.eb.business.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no mutable fields beyond the logger; every cache used below is a local variable of one
 * call, so one shared instance serves all callers.
 */
public class TemplateTaskService {
    private static final Log log = LogFactory.getLog(TemplateTaskService.class);

    /**
     * Holder idiom: the JVM initialises InnerClass on the first getInstance call, so the instance
     * is created lazily and exactly once.
     */
    private static class InnerClass {
        private static TemplateTaskService instance = new TemplateTaskService();
    }

    public static TemplateTaskService getInstance() {
        return TemplateTaskService.InnerClass.instance;
    }

    /**
     * Private so the only way to obtain the service is getInstance.
     */
    private TemplateTaskService() {
    }

    /**
     * 根據task 查 中间表 获得taskIdMap
     *
     * @param templateIds 模板id
     * @return Map<Long, Set < Long>> taskIdMap
     */
    public Map<Long, Set<Long>> listTaskIds(Set<Long> templateIds) {
        // Null or empty input returns a new mutable map rather than an immutable one, so callers
        // can add to it like the normal result.
        if (CollectionUtils.isEmpty(templateIds)) {
            return Maps.newHashMap();
        }
        Map<Long, Set<Long>> taskIdMap = Maps.newHashMap();
        // Ids are queried 300 at a time to keep each IN list short; with 650 ids the loop runs
        // pages 1, 2 and 3 (offsets 0, 300, 600) and stops at page 4 because 900 is not below 650.
        long pageSize = 300L;
        for (int page = 1; ((page - 1) * pageSize) < templateIds.size(); page++) {
            // Every page writes into the same taskIdMap, so the result is the union of all pages.
            pageQueryToTaskMap(templateIds, taskIdMap, pageSize, page);
        }
        return taskIdMap;
    }

    private void pageQueryToTaskMap(Set<Long> templateIds, Map<Long, Set<Long>> taskIdMap, long pageSize, int page) {
        // skip/limit over the same unmodified set walks it in the same order each time, so pages
        // neither overlap nor miss ids.
        Set<Long> subSet = templateIds.stream().skip((page - 1) * pageSize).limit(pageSize).collect(Collectors.toSet());
        // Joins the task-to-template link table to the task table so each template maps to
        // task-list ids (ftasklistid), not to individual task ids.
        String sql = "select t.ftasklistid,templ.ftemplateid from t_eb_taskreftemplate templ, t_eb_task t where templ.fid = t.fid and templ.ftemplateid in (" + StringUtils.join(subSet, ",") + ")";
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long tasklistid = row.getLong("ftasklistid");
                Long templateid = row.getLong("ftemplateid");
                // Several tasks of one list linked to the same template collapse into one entry
                // because the value is a set.
                taskIdMap.computeIfAbsent(templateid, (v) -> Sets.newHashSet()).add(tasklistid);
            }
        }
    }

    /**
     * Same paging pattern as listTaskIds, but maps each template id to the scheme ids that
     * reference it.
     */
    public Map<Long, Set<Long>> listRptSchemaIds(Set<Long> templateIds) {
        if (CollectionUtils.isEmpty(templateIds)) {
            return Maps.newHashMap();
        }
        Map<Long, Set<Long>> schemaIdMap = Maps.newHashMap();
        long pageSize = 300L;
        for (int page = 1; ((page - 1) * pageSize) < templateIds.size(); page++) {
            pageQueryToMap(templateIds, schemaIdMap, pageSize, page);
        }
        return schemaIdMap;
    }


    private void pageQueryToMap(Set<Long> templateIds, Map<Long, Set<Long>> schemaIdMap, long pageSize, int page) {
        Set<Long> subSet = templateIds.stream().skip((page - 1) * pageSize).limit(pageSize).collect(Collectors.toSet());
        // A template can appear in several scheme rows; all their scheme ids are gathered under
        // that template.
        String sql = "select fschemeid,ftemplateid from t_eb_templateorg where ftemplateid in(" + StringUtils.join(subSet, ",") + ")";
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long schemeid = row.getLong("fschemeid");
                Long templateid = row.getLong("ftemplateid");
                schemaIdMap.computeIfAbsent(templateid, (v) -> Sets.newHashSet()).add(schemeid);
            }
        }
    }


    /**
     * 申报模板数据列配置了维度的（任务、方案、模板、第二种数据列，都需要绑定）
     *
     * @param templates 模板
     * @return 和任务一样处理的任务范围
     */
    public List<TemplateTaskDto> getApplyTemplateScope(Collection<DynamicObject> templates) {
        if (CollectionUtils.isEmpty(templates)) {
            return Collections.emptyList();
        }
        // A single model cache is built from the first template's model, so every template in the
        // collection is resolved against that model.
        long modelId = templates.iterator().next().getLong("model.id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Schemes and their assignments are loaded once for the whole batch before the
        // per-template loop, instead of querying per template.
        Set<Long> tIds = templates.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        Map<Long, Set<Long>> schemaIdMap = listRptSchemaIds(tIds);
        Set<Long> schemeIds = new HashSet<>(16);
        for (Set<Long> schemeIdSet : schemaIdMap.values()) {
            schemeIds.addAll(schemeIdSet);
        }
        Map<Long, Set<Long>> schemaAssignIdMap = listSchemaAssignIds(schemeIds);
        // Variable values per scheme assignment, shared across templates so each assignment's
        // values are fetched at most once in this call.
        Map<Long, Map<String, Map<String, String>>> schemaAssignVarMap = Maps.newHashMap();
        List<TemplateTaskDto> dtos = Lists.newArrayList();
        for (DynamicObject template : templates) {
            long templateId = template.getLong("id");
            String number = template.getString("number");
            String name = template.getString("name");
            long datasetId = template.getLong("dataset.id");
            // A template linked to no scheme gets an empty set, so the variable loop below does
            // nothing and its raw members are kept.
            Set<Long> schemaIds = schemaIdMap.computeIfAbsent(templateId, (v) -> Sets.newHashSet());
            // Dimension number to view id for this template's dataset; the view id picks which
            // hierarchy getMember expands ranges in.
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
            // Each template is handled inside its own try, so a parse or lookup failure is logged
            // and only that template is left out of the result.
            try {
                Map<String, Set<String>> memberMap = new HashMap<>(16);
                //一定有隐藏维度
                String cachedataJson = template.getString("cachedata_tag");
                // Only configs whose key starts with "hid" are taken as hidden dimensions; each
                // fixes its dimension to exactly one member.
                List<TempDimConfig> allDimConfig = SerializationUtils.fromJsonStringToList(cachedataJson, TempDimConfig.class);
                List<TempDimConfig> hidDims = allDimConfig.stream().filter(e -> StringUtils.startsWith(e.getKey(), "hid")).collect(Collectors.toList());
                for (TempDimConfig hidDim : hidDims) {
                    memberMap.put(hidDim.getDimensionNumber(), Collections.singleton(hidDim.getMemberNumber()));
                }
                //两种行维度即可
                String entrycfgJson = template.getString("entrycfgjson_tag");
                ColumnList columnList = (ColumnList) SerializationUtils.fromJsonString(entrycfgJson, ColumnList.class);
                // Keeps only columns of category "h" that are row-dimension or dimension-data
                // columns; other column types do not add to the scope.
                List<BaseColumn> columns = columnList.getColumns().stream().filter(e -> "h".equals(e.getCategory()) &&
                        (e instanceof RowDimensionColumn || e instanceof DimensionDataColumn)).collect(Collectors.toList());
                // A template without any dimension-data column produces no DTO at all, not an
                // empty one.
                if (columns.stream().filter(e -> e instanceof DimensionDataColumn).count() < 1) {
                    log.warn("无维度数据列，不做绑定:" + number);
                    continue;
                }
                for (BaseColumn col : columns) {
                    if (col instanceof RowDimensionColumn) {
                        RowDimensionColumn rowCol = (RowDimensionColumn) col;
                        String dimNumber = rowCol.getDimNumber();
                        // Each member range is expanded through the model cache: the range's scope
                        // value is mapped through RangeEnum to the index getMember expects, and
                        // all returned member numbers join the dimension's set.
                        rowCol.getDimensionMemberRanges().forEach(c -> {
                            // 第一种获得成员
                            Set<String> memberSet = memberMap.computeIfAbsent(dimNumber, (v) -> Sets.newHashSet());
                            List<Member> members = modelCache.getMember(dimNumber, viewMap.get(dimNumber), c.getNumber(), RangeEnum.getRangeByVal(c.getScope()).getIndex());
                            memberSet.addAll(members.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                        });
                    } else if (col instanceof DimensionDataColumn) {
                        DimensionDataColumn dataCol = (DimensionDataColumn) col;
                        // A dimension-data column maps each dimension to a single member number,
                        // which is added to that dimension's set.
                        dataCol.getDataMapDimensions().forEach(c -> {
                            String dimNum = c.getDimNum();
                            Set<String> memberSet = memberMap.computeIfAbsent(dimNum, (v) -> Sets.newHashSet());
                            memberSet.add(c.getMembNum());
                        });
                    }
                }
                //变量解析
                Map<String, Set<String>> rawMemberMap = new HashMap<>(memberMap);
                Map<String, Set<String>> resolvedMap = new HashMap<>(16);
                for (Long schemeId : schemaIds) {
                    Set<Long> schemeAssignIds = schemaAssignIdMap.get(schemeId);
                    if (CollectionUtils.isEmpty(schemeAssignIds)) {
                        continue;
                    }
                    for (Long schemeAssignId : schemeAssignIds) {
                        // Values are read for the report process type with flag "1" and cached per
                        // assignment id across all templates.
                        Map<String, Map<String, String>> varValues = schemaAssignVarMap.computeIfAbsent(schemeAssignId,
                                v -> ReportVarUtil.getVarValues(ProcessTypeEnum.REPORT.getNumber(), modelId, schemeAssignId, "1"
                                ));
                        //解析变量
                        for (Map.Entry<String, Set<String>> entry : rawMemberMap.entrySet()) {
                            String dimNumber = entry.getKey();
                            Set<String> memSet = entry.getValue();
                            Set<String> newSet = Sets.newHashSet();
                            for (String member : memSet) {
                                //检查变量
                                if (TemplateVarCommonUtil.checkIsVar(member, dimNumber)) {
                                    String realDimByVar = ReportVarUtil.getRealDimByVar(modelId, member, dimNumber, varValues);
                                    newSet.add(realDimByVar);
                                } else {
                                    newSet.add(member);
                                }
                            }
                            resolvedMap.computeIfAbsent(dimNumber, (v) -> Sets.newHashSet()).addAll(newSet);
                        }
                    }
                }
                // If no scheme had any assignment, resolvedMap stays empty and the unresolved
                // members, variables included, are kept as the scope.
                if (!resolvedMap.isEmpty()) {
                    memberMap.clear();
                    memberMap.putAll(resolvedMap);
                }
                TemplateTaskDto dto = new TemplateTaskDto(templateId, name, memberMap);
                dtos.add(dto);
            } catch (Exception ignore) {
                log.error("申报模板范围解析失败：" + number, ignore);
            }
        }
        return dtos;
    }

    /**
     * 模板任务作为维度绑定对象时，进行范围解析
     *
     * @param templates     列表
     * @param businessModelId 业务模型id
     * @param needAnalyzeVar 是否需要解析变量
     * @return 范围
     */
    public List<TemplateTaskDto> getTemplateOrTaskScope(Collection<DynamicObject> templates, long businessModelId, boolean needAnalyzeVar) {
        if (CollectionUtils.isEmpty(templates)) {
            return Collections.emptyList();
        }
        // As in getApplyTemplateScope, the model is taken from the first template and its member
        // property cache serves every template.
        long modelId = templates.iterator().next().getLong("model.id");
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        List<TemplateTaskDto> dtos = new ArrayList<>(templates.size());
        // Expanded entity members keyed by "viewId_orgNumber"; task orgs and scheme orgs use the
        // same key form, so an org reached from both is expanded once per call.
        Map<String, Set<TemplateTaskMemberDto>> entityChildCache = Maps.newLinkedHashMap();
        // Variable values per task list and per scheme, kept for the whole call so templates
        // sharing a task list or scheme reuse them.
        Map<Long, Map<String, Map<String, String>>> taskScopeMap = Maps.newHashMap();
        Map<Long, Map<String, Map<String, String>>> schemaScopeMap = Maps.newHashMap();

        Set<Long> tIds = templates.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        // All link data (task lists, schemes, assignments, task orgs, scheme orgs) is loaded in
        // bulk for the batch before any template is parsed.
        Map<Long, Set<Long>> taskIdMap = listTaskIds(tIds);
        Map<Long, Set<Long>> schemaIdMap = listRptSchemaIds(tIds);
        Set<Long> schemeIds = new HashSet<>(16);
        for (Set<Long> schemeIdSet : schemaIdMap.values()) {
            schemeIds.addAll(schemeIdSet);
        }
        Map<Long, Set<Long>> schemaAssignIdMap = listSchemaAssignIds(schemeIds);

        Set<Long> taskIds = new HashSet<>(16);
        for (Set<Long> taskIdSet : taskIdMap.values()) {
            taskIds.addAll(taskIdSet);
        }
        Map<Long, List<Map<String, Object>>> taskOrgMap = listTaskOrgs(taskIds);
        Map<Long, List<DynamicObject>> schemaOrgMap = listSchemaOrgs(schemeIds);
        Map<Long, Map<String, Map<String, String>>> schemaAssignVarMap = Maps.newHashMap();


        for (DynamicObject template : templates) {
            long templateId = template.getLong("id");
            String name = template.getString("name");
            // Templates without task processes or scheme orgs get empty lists, which
            // getTaskAndSchemeEntityMember treats as contributing nothing.
            List<Map<String, Object>> taskOrgs = taskOrgMap.computeIfAbsent(templateId, v -> Lists.newArrayList());
            List<DynamicObject> schemas = schemaOrgMap.computeIfAbsent(templateId, v -> Lists.newArrayList());
            // A template whose data cannot be parsed into a model is skipped and produces no DTO.
            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(template.getString("data"));
            if (templateModel == null) {
                log.warn("模板对应的templateModel为空:" + name);
                continue;
            }
            //0-不启用变量
            String varbaseforeb = template.getString("varbaseforeb");
            // Any value other than "1", including null, means variables are off: the template's
            // plain column scope and its entity members are used as they are.
            if (!"1".equals(varbaseforeb)) {
                List<Map<String, Set<TemplateTaskMemberDto>>> templateScopeList = getTemplateScope(template, memberPropCache);
                Set<TemplateTaskMemberDto> entityMember = getTaskAndSchemeEntityMember(modelId, taskOrgs, schemas, entityChildCache, templateModel);
                dtos.add(new TemplateTaskDto(templateId, name, templateScopeList, entityMember));
                continue;
            }
            //判断是否启用报表变量,使用任务报表变量
            List<Map<String, Set<TemplateTaskMemberDto>>> memberScopeList = new ArrayList<>(16);
            Set<TemplateTaskMemberDto> entityMember = new HashSet<>(16);

            // Each variable source (task list, scheme assignment, scheme) yields its own list of
            // per-column member maps, all appended, so one template can carry several scope
            // entries.
            if (needAnalyzeVar) {
                Set<Long> taskListIds = taskIdMap.computeIfAbsent(templateId, (v) -> Sets.newHashSet());
                for (Long taskListId : taskListIds) {
                    try {
                        // A task list whose variable values cannot be read or applied is logged
                        // and skipped; the remaining sources still contribute.
                        Map<String, Map<String, String>> varValues = taskScopeMap.computeIfAbsent(taskListId, (v) ->
                                ReportVarUtil.getVarValueByTaskList(modelId, taskListId, templateId));
                        List<Map<String, Set<TemplateTaskMemberDto>>> memberMapList = templateModel.retrieveQuoteMembersWithChildrenByColumn(modelId, memberPropCache, varValues);
                        memberScopeList.addAll(memberMapList);
                    } catch (Exception e) {
                        log.warn("taskListId not variable,id:" + taskListId, e);
                    }
                }
                //方案变量赋值
                Set<Long> schemaIds = schemaIdMap.computeIfAbsent(templateId, (v) -> Sets.newHashSet());
                for (Long schemeId : schemaIds) {
                    Set<Long> schemeAssignIds = schemaAssignIdMap.get(schemeId);
                    if (CollectionUtils.isNotEmpty(schemeAssignIds)) {
                        for (Long schemeAssignId : schemeAssignIds) {
                            try {
                                Map<String, Map<String, String>> varValues = schemaAssignVarMap.computeIfAbsent(schemeAssignId,
                                        (v) -> ReportVarUtil.getVarValues(ProcessTypeEnum.REPORT.getNumber(), modelId, schemeAssignId, "1"));
                                templateModel.retrieveQuoteMembersWithChildren(modelId, memberPropCache, varValues);
                                // Members are resolved with this assignment's variable values and
                                // appended as separate scope entries.
                                List<Map<String, Set<TemplateTaskMemberDto>>> memberMapList = templateModel.retrieveQuoteMembersWithChildrenByColumn(modelId, memberPropCache, varValues);
                                memberScopeList.addAll(memberMapList);
                            } catch (Exception e) {
                                log.warn("schemeAssign not variable,id:" + schemeAssignId, e);
                            }
                        }
                    }
                    //反向方案变量 因为方案赋值可以为空
                    try {
                        // Scheme-level values are read for every scheme whether or not it has
                        // assignments, since a scheme may have none.
                        Map<String, Map<String, String>> varValues = schemaScopeMap.computeIfAbsent(schemeId,
                                (v) -> ReportVarUtil.getVarValuesByScheme(modelId, schemeId));
                        List<Map<String, Set<TemplateTaskMemberDto>>> memberMapList = templateModel.retrieveQuoteMembersWithChildrenByColumn(modelId, memberPropCache, varValues);
                        memberScopeList.addAll(memberMapList);
                    } catch (Exception e) {
                        log.warn("scheme not variable,schemeId:" + schemeId, e);
                    }
                }
                // Entity members are gathered only on this branch; when variables are on but
                // analysis is off, entityMember stays empty.
                entityMember = getTaskAndSchemeEntityMember(modelId, taskOrgs, schemas, entityChildCache, templateModel);
            } else {
                //排除变量不去做解析 3种 第二种数据列 任务方案绑定模板列表
                memberScopeList = getTemplateScopeNoVar(template, memberPropCache);
                //也不分析组织维度
                for (Map<String, Set<TemplateTaskMemberDto>> map : memberScopeList) {
                    // An empty entity set is removed from the map, while a missing or non-empty
                    // one is left as is.
                    Set<TemplateTaskMemberDto> entityNumbers = map.get(SysDimensionEnum.Entity.getNumber());
                    if (entityNumbers != null && entityNumbers.isEmpty()) {
                        map.remove(SysDimensionEnum.Entity.getNumber());
                    }
                }
            }
            // One DTO per parsed template, holding all scope entries collected for it and its
            // entity members.
            dtos.add(new TemplateTaskDto(templateId, name, memberScopeList, entityMember));
        }
        return dtos;
    }


    /**
     * Maps template id to the org rows (org id, org view id) of task processes belonging to the
     * given task lists; the query takes every task-list id in one IN list, without paging.
     */
    private Map<Long, List<Map<String, Object>>> listTaskOrgs(Set<Long> taskIds) {
        if (CollectionUtils.isEmpty(taskIds)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        Map<Long, List<Map<String, Object>>> taskOrgs = Maps.newHashMapWithExpectedSize(taskIds.size());
        List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
                StrUtils.format("select forgid,forgviewid,ftemplateid from t_eb_taskprocess where ftaskid in (select fid from t_eb_task where ftasklistid in {})",
                        DbUtils.getInValueString(taskIds)), null);
        if (CollectionUtils.isEmpty(rowMapList)) {
            return taskOrgs;
        }
        // Rows are grouped by the process row's own template id, so rows for templates outside the
        // batch simply go unused.
        taskOrgs = rowMapList.stream().collect(Collectors.groupingBy(e -> ObjUtils.getLong(e.get("ftemplateid"))));
        return taskOrgs;
    }

    /**
     * Loads template-org records for the given schemes through the platform cache and groups them
     * by the template each record points to.
     */
    private Map<Long, List<DynamicObject>> listSchemaOrgs(Set<Long> schemeIds) {
        if (CollectionUtils.isEmpty(schemeIds)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        Map<Long, List<DynamicObject>> schemaOrgs = Maps.newHashMapWithExpectedSize(schemeIds.size());
        QFilter filter = new QFilter("scheme_id", "in", schemeIds);
        Map<Object, DynamicObject> templateOrg = BusinessDataServiceHelper.loadFromCache("eb_templateorg", filter.toArray());
        if (templateOrg == null || templateOrg.size() == 0) {
            return schemaOrgs;
        }
        // Records with no template are dropped first because the grouping key reads the template's
        // id.
        schemaOrgs = templateOrg.values().stream().filter(e -> e.getDynamicObject("template") != null)
                .collect(Collectors.groupingBy(e -> e.getDynamicObject("template").getLong("id")));
        return schemaOrgs;
    }


    /**
     * Same 300-per-page loop as listTaskIds, mapping scheme id to the ids of its scheme
     * assignments.
     */
    private Map<Long, Set<Long>> listSchemaAssignIds(Set<Long> schemeIds) {
        if (CollectionUtils.isEmpty(schemeIds)) {
            return Maps.newHashMap();
        }
        Map<Long, Set<Long>> schemaAssignIdMap = Maps.newHashMap();
        long pageSize = 300L;
        for (int page = 1; ((page - 1) * pageSize) < schemeIds.size(); page++) {
            pageQuerySchemeAssignToMap(schemeIds, schemaAssignIdMap, pageSize, page);
        }
        return schemaAssignIdMap;
    }

    private void pageQuerySchemeAssignToMap(Set<Long> schemeIds, Map<Long, Set<Long>> schemaAssignIdMap, long pageSize, int page) {
        Set<Long> subSet = schemeIds.stream().skip((page - 1) * pageSize).limit(pageSize).collect(Collectors.toSet());
        String sql = "select fid,fschemeid from t_eb_schemeassign where fschemeid in(" + StringUtils.join(subSet, ",") + ")";
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long schemeAssignId = row.getLong("fid");
                Long schemeid = row.getLong("fschemeid");
                schemaAssignIdMap.computeIfAbsent(schemeid, (v) -> Sets.newHashSet()).add(schemeAssignId);
            }
        }
    }


    /**
     * Returns the template's per-column member scope with no variable values passed in; blank
     * data, an unparsable model or an empty or null scope all return an empty list.
     */
    public List<Map<String, Set<TemplateTaskMemberDto>>> getTemplateScope(DynamicObject template, MemberPropCache memberPropCache) {
        String data = template.getString("data");
        if (StringUtils.isBlank(data)) {
            log.warn("老的固定报表不处理");
            return Collections.emptyList();
        }
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        if (templateModel == null) {
            log.warn("报表模板为空");
            return Collections.emptyList();
        }
        long modelId = template.getLong("model.id");
        List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList = templateModel.retrieveQuoteMembersWithChildrenByColumn(modelId, memberPropCache, null);

        if (dimScopeList == null || dimScopeList.isEmpty()) {
            log.warn("维度范围为空");
            return Collections.emptyList();
        }
        return dimScopeList;
    }


    /**
     * @param template        模板
     * @param memberPropCache 成员属性缓存
     * @return 不包含变量的范围的范围
     */
    public List<Map<String, Set<TemplateTaskMemberDto>>> getTemplateScopeNoVar(DynamicObject template, MemberPropCache memberPropCache) {
        String data = template.getString("data");
        if (StringUtils.isBlank(data)) {
            log.warn("老的固定报表不处理");
            return Collections.emptyList();
        }
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        if (templateModel == null) {
            log.warn("报表模板为空");
            return Collections.emptyList();
        }
        long modelId = template.getLong("model.id");
        List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList = templateModel.retrieveQuoteMembersWithChildrenByColumn(modelId, memberPropCache, null);

        if (dimScopeList == null || dimScopeList.isEmpty()) {
            log.warn("维度范围为空");
            return Collections.emptyList();
        }
        //剔除所有存在变量的可能：行页，第二种数据列
        Set<String> hasVarDim = Sets.newHashSetWithExpectedSize(10);
        Map<String, Collection<String>> quoteMembers = templateModel.retrieveQuoteMembers();
        for (Map.Entry<String, Collection<String>> entry : quoteMembers.entrySet()) {
            String dimNumber = entry.getKey();
            Collection<String> members = entry.getValue();
            for (String memNumber : members) {
                if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
                    hasVarDim.add(dimNumber);
                    break;
                }
            }
        }
        // E.g. quoted members {Account: [a1, var1], Entity: [e1]} with var1 a variable remove
        // Account from every column map and keep Entity.
        List<Map<String, Set<TemplateTaskMemberDto>>> templateDimMapList = new ArrayList<>(16);
        for (Map<String, Set<TemplateTaskMemberDto>> map : dimScopeList) {
            Map<String, Set<TemplateTaskMemberDto>> templateDimMap = new HashMap<>(16);
            map.forEach((key, value) -> {
                if (!hasVarDim.contains(key)) {
                    // Each kept set is copied into a new HashSet, so the returned maps do not
                    // share sets with the model's result.
                    templateDimMap.put(key, new HashSet<>(value));
                }
            });
            templateDimMapList.add(templateDimMap);
        }
        return templateDimMapList;
    }


    /**
     * 获得组织维度的 任务单附加维度+方案组织默认
     *
     * @param modelId          模型id
     * @param taskOrgs         任务组织
     * @param schemas          方案组织
     * @param entityChildCache 组织下级成员缓存
     * @param templateModel    模板
     * @return 任务单组织维度的
     */
    private Set<TemplateTaskMemberDto> getTaskAndSchemeEntityMember(long modelId,
                                                                    List<Map<String, Object>> taskOrgs,
                                                                    List<DynamicObject> schemas,
                                                                    Map<String, Set<TemplateTaskMemberDto>> entityChildCache, ITemplateModel templateModel) {
        // Returns an empty set unless the template's page dimensions include the entity dimension;
        // otherwise it is the union of expanded task orgs and scheme orgs.
        Set<TemplateTaskMemberDto> entityMemberSet = new HashSet<>(16);
        //页面维度不含组织维度时不处理
        if (templateModel == null || templateModel.getPagemembentry() == null
                || templateModel.getPagemembentry().stream().noneMatch(e -> SysDimensionEnum.Entity.getNumber().equals(e.getDimension().getNumber()))) {
            return entityMemberSet;
        }
        if (CollectionUtils.isNotEmpty(taskOrgs)) {
            Set<TemplateTaskMemberDto> taskOrg = getTaskOrg(modelId, taskOrgs, entityChildCache);
            if (CollectionUtils.isNotEmpty(taskOrg)) {
                entityMemberSet.addAll(taskOrg);
            }
        }
        if (CollectionUtils.isNotEmpty(schemas)) {
            Set<TemplateTaskMemberDto> schemeOrg = getSchemeOrg(modelId, schemas, entityChildCache);
            if (CollectionUtils.isNotEmpty(schemeOrg)) {
                entityMemberSet.addAll(schemeOrg);
            }
        }
        return entityMemberSet;
    }

    private Set<TemplateTaskMemberDto> getTaskOrg(long modelId, List<Map<String, Object>> taskOrgs,
                                                  Map<String, Set<TemplateTaskMemberDto>> entityChildCache) {

        Set<TemplateTaskMemberDto> orgNumberStringSet = new HashSet<>(16);
        // Task process rows are first reduced to distinct "orgId,viewId" pairs, so three rows for
        // org 10 in view 5 cause one lookup.
        Set<String> filterSet = taskOrgs.stream().map(rowMap -> {
            Long orgId = ObjUtils.getLong(rowMap.get("forgid"));
            Long viewId = ObjUtils.getLong(rowMap.get("forgviewid"));

            return orgId + "," + viewId;
        }).collect(Collectors.toSet());
        log.info("rowMapList_size:" + taskOrgs.size() + ", filterSet_size" + filterSet.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (String s : filterSet) {
            // The pair is split back into org id and view id for the member lookup.
            String[] split = StringUtils.split(s, ",");
            Long forgidLong = ConvertUtils.toLong(split[0]);
            Long forgviewidLong = ConvertUtils.toLong(split[1]);
            // The org is looked up by id within its view; an org the model cache does not know is
            // skipped.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), forgviewidLong, forgidLong);
            if (member == null) {
                continue;
            }
            // The org is expanded with RangeEnum.ALL in its view and each result is tagged with
            // that view id; the result is cached under "viewId_number".
            Set<TemplateTaskMemberDto> memberSet = entityChildCache.computeIfAbsent(forgviewidLong + "_" + member.getNumber(), (v) -> {
                List<Member> entityList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), forgviewidLong, member.getNumber(), RangeEnum.ALL.getIndex());
                return entityList.stream().map((e) -> new TemplateTaskMemberDto(forgviewidLong, e.getNumber())).collect(Collectors.toSet());
            });
            orgNumberStringSet.addAll(memberSet);
        }
        return orgNumberStringSet;
    }

    private Set<TemplateTaskMemberDto> getSchemeOrg(long modelId, List<DynamicObject> schemas, Map<String, Set<TemplateTaskMemberDto>> entityChildCache) {

        // An empty model id or no scheme orgs returns an empty set without touching the model
        // cache.
        if (IDUtils.isEmptyLong(modelId) || CollectionUtils.isEmpty(schemas)) {
            return Sets.newHashSet();
        }
        Set<TemplateTaskMemberDto> orgSet = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject object : schemas) {
            DynamicObject scheme = object.getDynamicObject("scheme");
            DynamicObject org = object.getDynamicObject("org");
            // Records without an org are logged and skipped; the view comes from the scheme's org
            // view, not from the org record.
            if (org == null) {
                log.info("scheme对应组织不存在！对应对象：" + object);
                continue;
            }
            String orgNumber = org.getString("number");
            Long orgViewId = scheme.getLong("orgview.id");
            // Uses the same "viewId_number" key as getTaskOrg, so an org already expanded for a
            // task is reused here.
            Set<TemplateTaskMemberDto> memberSet = entityChildCache.computeIfAbsent(orgViewId + "_" + orgNumber, (v) -> {
                List<Member> entityList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgNumber, RangeEnum.ALL.getIndex());
                return entityList.stream().map((e) -> new TemplateTaskMemberDto(orgViewId, e.getNumber())).collect(Collectors.toSet());
            });
            orgSet.addAll(memberSet);
        }
        return orgSet;
    }
}
