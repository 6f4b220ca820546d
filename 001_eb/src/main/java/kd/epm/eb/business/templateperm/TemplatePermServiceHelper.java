/*
 * Works out which budget or apply templates the current user may use, and for which entity
 * members, by reading eb_templateuser_entity records that match the model, the user or any of the
 * user's groups, and optional template and entity filters. Every query path first returns an
 * all-permission result for model administrators. Otherwise it builds a QFBuilder filter chain and
 * feeds each matching record into a TemplateUserQueryResult. Entity ranges are passed in as
 * suppliers backed by the per-model member and member-property caches. Scheme-based lookups first
 * read t_eb_templateorg to link templates to schemes, and two delete helpers remove permission
 * records.
 */
package kd.epm.eb.business.templateperm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.templateperm.EntityTypeEnum;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Stateless static helper. Every public entry point rebuilds its filters and queries fresh,
 * resolving the model caches by modelId on each call.
 */
public class TemplatePermServiceHelper {

    private static final Log log = LogFactory.getLog(TemplatePermServiceHelper.class);
    /**
     * 获取方案下模板的实体权限信息
     *
     * @param modelId
     * @param templateType
     * @param schemeId
     * @return
     */
    public static TemplateUserQueryResult getTemplateEntityPerm(Long modelId, TemplateTypeEnum templateType, Long schemeId) {
        // Returns null when the scheme ends up with no entry, for example when a non-administrator
        // has no matching records, because the map only holds schemes that received at least one
        // record.
        Set<Long> schemeIds = Collections.singleton(schemeId);
        Map<Long, TemplateUserQueryResult> templatePermMap = getTemplateEntityPermMap(modelId, templateType, schemeIds);

        return templatePermMap.get(schemeId);

    }


    /**
     * 一次性加载方案下模板的权限信息
     *
     * @param modelId
     * @param templateType
     * @param schemeIds
     * @return
     */
    public static Map<Long, TemplateUserQueryResult> getTemplateEntityPermMap(Long modelId, TemplateTypeEnum templateType, Set<Long> schemeIds) {
        // schemeId : result ，一次性全部查询处理
        Map<Long, TemplateUserQueryResult> result = new HashMap<>(16);

        // Administrators get one hasAllPerm result per requested scheme and no database query is
        // run, so templates and entity sets stay unfilled for them.
        boolean modelAdmin = CentralAppBillService.getInstance().isModelAdmin(modelId);
        if (modelAdmin) {
            for (Long schemeId : schemeIds) {
                TemplateUserQueryResult queryResult = new TemplateUserQueryResult();
                queryResult.setSchemeId(schemeId);
                queryResult.setHasAllPerm(true);
                result.put(schemeId, queryResult);
            }
            return result;
        }

        QFBuilder qfBuilder = new QFBuilder();

        //追加模型过滤
        addModelQFilter(qfBuilder, modelId);

        //追加用户过滤
        addUserQFilter(qfBuilder);

        //追加模板数据过滤
        Map<Long, Set<Long>> templateSchemeMap = new HashMap<>(16);
        // Also fills templateSchemeMap as template id to scheme ids, so one record whose template
        // is shared by several schemes can be added to each of those schemes below.
        Set<Long> templates = getTemplatesBySchemeIds(schemeIds, templateType, templateSchemeMap);
        addTemplateQFilter(qfBuilder, templates, templateType);

        // Sorted by entity_exclude so that addTemplateEntityResult receives the records grouped by
        // their exclude flag rather than in storage order.
        DynamicObjectCollection records = QueryServiceHelper.query("eb_templateuser_entity", "id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entity_exclude, entitytype", qfBuilder.toArrays(), "entity_exclude");

        // No records gives an empty map, not a map holding empty results per scheme.
        if (records.size() == 0) {
            return result;
        }

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        for (DynamicObject record : records) {
            //处理成员与模板的关联
            Long template = null;
            // Only APPLY and BUDGET select a column; any other type leaves template null and every
            // record is skipped.
            if (TemplateTypeEnum.APPLY == templateType) {
                // 流程取流程模板，非流程取预算模板
                template = record.getLong("applytemplate");
            } else if (TemplateTypeEnum.BUDGET == templateType) {
                template = record.getLong("templateid");
            }
            if (template == null) {
                continue;
            }

            // 模板对应多个方案，遍历处理
            Set<Long> refSchemeIds = templateSchemeMap.get(template);
            // Skips a record whose template is not linked to any requested scheme.
            if (refSchemeIds == null) {
                continue;
            }
            // Values are copied into locals so the suppliers below capture plain values instead of
            // the loop variable.
            long entityId = record.getLong("entityid");
            String entityRange = record.getString("entity_range");
            boolean entityExclude = record.getBoolean("entity_exclude");

            //获取实体类型
            String entityType = record.getString("entitytype");

            for (Long refSchemeId : refSchemeIds) {
                // 增加实体权限过滤
                TemplateUserQueryResult queryResult = result.computeIfAbsent(refSchemeId, t -> new TemplateUserQueryResult());
                // An empty entity_range is sent as entity 0, and getRefEntitySet also returns an
                // empty set for it. Both entity sets are passed as suppliers, so the cache work is
                // done only if the result object asks for it.
                queryResult.addTemplateEntityResult(template, StringUtils.isEmpty(entityRange) ? 0 : entityId, entityExclude,
                        () -> getRefEntitySet(modelCacheHelper, memberPropCache, entityId, entityRange,entityType),
                        () -> getAllEntityMemberIds(modelCacheHelper));
            }


        }

        return result;
    }


    /**
     * 获取当前用户某个实体的模板权限
     *
     * @param modelId
     * @param templateType
     * @param entityId
     * @return
     */
    public static TemplateUserQueryResult getUserTemplatePerm(Long modelId, TemplateTypeEnum templateType, Long entityId) {
        // A null template set means addTemplateQFilter adds no template filter, so records of
        // every template in the model are considered. An entity id of 0 switches to the
        // entity-0-only query.
        return getUserTemplatePerm(modelId, templateType, (Set<Long>) null, entityId);
    }


    /**
     * 获取方案下模板的预算实体权限
     *
     * @param modelId
     * @param schemeId
     * @param templateType
     * @param entityId
     * @return
     */
    public static TemplateUserQueryResult getUserTemplatePerm(Long modelId, Long schemeId, TemplateTypeEnum templateType, Long entityId) {
        Set<Long> schemeIds = Collections.singleton(schemeId);
        // The template-to-scheme map is not needed here, so null is passed and only the template
        // id set is collected.
        Set<Long> templates = getTemplatesBySchemeIds(schemeIds, templateType, null);
        return getUserTemplatePerm(modelId, templateType, templates, entityId);
    }


    /**
     * 校验当前人对这个模板下的实体有没有权限
     * 这里只校验有没有权限，不去校验具体实体的权限内容
     *
     * @param modelId
     * @param templateType
     * @param templateId
     * @param entityId
     * @return
     */
    public static boolean checkHasTemplatePerm(Long modelId, TemplateTypeEnum templateType, Long templateId, Long entityId) {
        // Administrators pass without a query. Everyone else needs at least one template whose
        // computed entity set is non-empty.
        if (CentralAppBillService.getInstance().isModelAdmin(modelId)) {
            return true;
        }
        Set<Long> templates = Collections.singleton(templateId);
        TemplateUserQueryResult userTemplatePerm = getUserTemplatePerm(modelId, templateType, templates, entityId);

        Set<Long> templateIds = userTemplatePerm.getTemplates();
        // getTemplates is filled by the private overload with only those templates whose entity
        // set is non-empty. A template that has records but an empty set therefore yields false.
        return templateIds.size() != 0;
    }

    /**
     * 获取这些模板下的实体权限信息，实体为0时只查实体为0的记录
     *
     * @param modelId
     * @param templateType
     * @param templateIds
     * @param entityId
     * @return
     */
    public static TemplateUserQueryResult getUserTemplatePerm(Long modelId, TemplateTypeEnum templateType, Set<Long> templateIds, Long entityId) {
        // entityId is unboxed in the comparison below, so it must not be null.
        boolean notIncludeEntity = false;
        Set<Long> entityIds = Collections.singleton(entityId);
        // An id of 0 restricts the query to records with entityid 0 and ignores the singleton set.
        if (entityId == 0L) {
            notIncludeEntity = true;
        }
        return getUserTemplatePerm(modelId, templateType, templateIds, entityIds, notIncludeEntity);
    }

    /**
     * 获取当前用户在此模型下，模板上哪些实体的权限信息
     *
     * @param modelId
     * @param templateType
     * @return
     */
    public static TemplateUserQueryResult getUserTemplatePermByModel(Long modelId, TemplateTypeEnum templateType) {
        // filterEntity is false and templates are null, so neither entities nor templates restrict
        // the query, and the empty set passed in stays unused.
        return getUserTemplatePerm(modelId, templateType, null, new HashSet<Long>(16), false, false);
    }

    /**
     * 不查询实体的，只查询模板分配人的信息
     *
     * @param modelId
     * @param templateType
     * @param templateIds
     * @return
     */
    public static TemplateUserQueryResult getUserTemplatePermWithoutEntity(Long modelId, TemplateTypeEnum templateType, Set<Long> templateIds) {
        // Same as the model-wide variant, but still restricted to the given templates.
        return getUserTemplatePerm(modelId, templateType, templateIds, new HashSet<Long>(16), false, false);
    }

    /**
     * Always filters by entity, with the entity set expanded as described in addEntityQFilter.
     */
    public static TemplateUserQueryResult getUserTemplatePerm(Long modelId, TemplateTypeEnum templateType, Set<Long> templateIds, Set<Long> entityIds) {
        return getUserTemplatePerm(modelId, templateType, templateIds, entityIds, false);
    }

    private static TemplateUserQueryResult getUserTemplatePerm(Long modelId, TemplateTypeEnum templateType, Set<Long> templateIds, Set<Long> entityIds, boolean notIncludeEntity) {
        // Fixes filterEntity to true for the entity-aware overloads.
        return getUserTemplatePerm(modelId, templateType, templateIds, entityIds, notIncludeEntity, true);
    }

    /**
     * 校验当前人下有哪些模板权限信息
     *
     * @param modelId
     * @param templateType
     * @param templateIds
     * @param entityIds
     * @param notIncludeEntity 是否不包含实体 的配置范围
     * @param filterEntity     是否按实体过滤
     * @return
     */
    private static TemplateUserQueryResult getUserTemplatePerm(Long modelId, TemplateTypeEnum templateType, Set<Long> templateIds,
                                                               Set<Long> entityIds, boolean notIncludeEntity, boolean filterEntity) {
        // The order of the filter steps below does not matter, but selectedMemberIds must be
        // filled by addEntityQFilter before removeNotIncludeRecord reads it.
        TemplateUserQueryResult result = new TemplateUserQueryResult();

        boolean modelAdmin = CentralAppBillService.getInstance().isModelAdmin(modelId);
        if (modelAdmin) {
            result.setHasAllPerm(true);
            return result;
        }

        QFBuilder qfBuilder = new QFBuilder();

        //追加模型过滤
        addModelQFilter(qfBuilder, modelId);

        //追加用户过滤
        addUserQFilter(qfBuilder);

        // 追加模板过滤
        addTemplateQFilter(qfBuilder, templateIds, templateType);

        // 实体过滤
        Set<Long> selectedMemberIds = new HashSet<>(16);
        // Fills selectedMemberIds with the requested entity ids. It stays empty when
        // notIncludeEntity is set, when filterEntity is false, or when entityIds is null or empty.
        addEntityQFilter(qfBuilder, entityIds, selectedMemberIds, modelId, notIncludeEntity,filterEntity);

        //处理实体父级节点继承问题以及多级实体问题
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        DynamicObjectCollection records = QueryServiceHelper.query("eb_templateuser_entity", "id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entity_exclude, entitytype", qfBuilder.toArrays(), "entity_exclude");

        //再次过滤记录中是否在这个范围内，主要是为了过滤带有实体且有多级的以及带有多实体属性的实体范围失效问题
        TemplatePermQueryUtil.removeNotIncludeRecord(records, null, selectedMemberIds, modelId);

        //处理实体范围问题
        for (DynamicObject record : records) {
            //处理成员与模板的关联
            String templateField;
            // Records are skipped for any template type other than BUDGET or APPLY.
            if (TemplateTypeEnum.BUDGET == templateType) {
                templateField = "templateid";
            } else if (TemplateTypeEnum.APPLY == templateType) {
                // 流程取流程模板，非流程取预算模板
                templateField = "applytemplate";
            } else {
                continue;
            }
            long template = record.getLong(templateField);
            // A record with an empty template id cannot be given to a template and is dropped.
            if (IDUtils.isEmptyLong(template)) {
                continue;
            }

            long entityId = record.getLong("entityid");
            String entityRange = record.getString("entity_range");
            String entityType = record.getString("entitytype");

            boolean entityExclude = record.getBoolean("entity_exclude");
            // 增加实体权限过滤
            result.addTemplateEntityResult(template, StringUtils.isEmpty(entityRange) ? 0 : entityId, entityExclude,
                    () -> getRefEntitySet(modelCacheHelper, memberPropCache, entityId, entityRange,entityType),
                    () -> getAllEntityMemberIds(modelCacheHelper));

        }
        // 计算 有权限的模板
        Set<Long> templates = new HashSet<>(16);
        // A template counts as permitted only when its entity set is non-empty. For example, a map
        // {100:{5,6}, 200:{}} gives templates {100}.
        Map<Long, Set<Long>> templateEntityMap = result.getTemplateEntityMap();
        if (templateEntityMap != null) {
            templateEntityMap.forEach((key, value) -> {
                if (CollectionUtils.isNotEmpty(value)) {
                    templates.add(key);
                }
            });
        }
        // Templates are set even when empty, so callers such as checkHasTemplatePerm can call
        // size() on the result directly.
        result.setTemplates(templates);
        return result;

    }

    /**
     * 获取当前用户这些模板下的实体权限明细
     *
     * @param modelId
     * @param templateType
     * @param templateIds
     * @param entityIds
     * @return
     */
    public static TemplateUserQueryResult getUserTemplatePermDetails(Long modelId, TemplateTypeEnum templateType, Set<Long> templateIds, Set<Long> entityIds) {

        // Unlike the private overload, this one always applies the entity filter, never uses
        // entity-0-only mode, and leaves the permitted-template set uncomputed.
        TemplateUserQueryResult result = new TemplateUserQueryResult();

        boolean modelAdmin = CentralAppBillService.getInstance().isModelAdmin(modelId);
        if (modelAdmin) {
            result.setHasAllPerm(true);
            return result;
        }

        QFBuilder qfBuilder = new QFBuilder();

        //追加模型过滤
        addModelQFilter(qfBuilder, modelId);

        //追加用户过滤
        addUserQFilter(qfBuilder);

        addTemplateQFilter(qfBuilder, templateIds, templateType);

        Set<Long> selectedMemberIds = new HashSet<>(16);
        // notIncludeEntity false and filterEntity true, so the requested entities are expanded
        // with property values, ancestors and entity 0.
        addEntityQFilter(qfBuilder, entityIds, selectedMemberIds, modelId, false,true);

        //处理实体父级节点继承问题以及多级实体问题
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        DynamicObjectCollection records = QueryServiceHelper.query("eb_templateuser_entity", "id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entity_exclude, entitytype", qfBuilder.toArrays(), "entity_exclude");

        //再次过滤记录中是否在这个范围内，主要是为了过滤带有实体且有多级的以及带有多实体属性的实体范围失效问题
        TemplatePermQueryUtil.removeNotIncludeRecord(records, null, selectedMemberIds, modelId);

        for (DynamicObject record : records) {
            //处理成员与模板的关联
            String templateField;
            // Chooses the column that holds the template id. Other template types contribute
            // nothing.
            if (TemplateTypeEnum.BUDGET == templateType) {
                // 流程取流程模板，非流程取预算模板
                templateField = "templateid";
            } else if (TemplateTypeEnum.APPLY == templateType) {
                templateField = "applytemplate";
            } else {
                continue;
            }
            Long templateId = record.getLong(templateField);
            if (IDUtils.isEmptyLong(templateId)) {
                continue;
            }

            long entityId = record.getLong("entityid");
            String entityRange = record.getString("entity_range");

            boolean entityExclude = record.getBoolean("entity_exclude");
            // 增加实体权限过滤
            result.addTemplateEntityResult(templateId, StringUtils.isEmpty(entityRange) ? 0 : entityId, entityExclude,
                    () -> getRefEntitySet(modelCacheHelper, memberPropCache, entityId, entityRange, record.getString("entitytype")),
                    () -> getAllEntityMemberIds(modelCacheHelper));

        }

        return result;
    }


    /**
     * 删除模板权限设置、预算参数设置相关数据
     *
     * @param fieldKey
     * @param fieldValues
     */
    public static void deleteRefTemplatePermRecord(String fieldKey, Collection<Long> fieldValues) {
        // Removes every eb_templateuser_entity record whose fieldKey value is in fieldValues.
        // fieldKey is used as the filter field exactly as given.
        QFilter qfilter = new QFilter(fieldKey, "in", fieldValues);
        DeleteServiceHelper.delete("eb_templateuser_entity", new QFilter[]{qfilter});
    }


    /**
     * The union of all members and the view members of the Entity dimension. The set removes ids
     * that appear in both.
     */
    private static Set<Long> getAllEntityMemberIds(IModelCacheHelper modelCacheHelper) {
        Set<Long> allMemberIds = new HashSet<>(16);
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());

        dimension.getAllMembers().forEach(e -> allMemberIds.add(e.getId()));
        dimension.getViewMember().forEach(e -> allMemberIds.add(e.getId()));
        return allMemberIds;
    }


    /**
     * Returns an empty set for entity 0 or an empty range, for an unrecognised entityType, or when
     * the member cannot be found.
     */
    private static Set<Long> getRefEntitySet(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, long entityId, String entityRange,String entityType) {
        if (entityId == 0 || StringUtils.isEmpty(entityRange)) {
            //返回空的结果
            return new HashSet<>(16);
        }

        String dimNumber = SysDimensionEnum.Entity.getNumber();
        List<Member> members = null;
        // For a property-type record, entityId holds a property value id, and the result is the
        // set of entity members carrying that value.
        if(EntityTypeEnum.DEFINED_PROPERTY.getCode().equals(entityType)) {
            Long dimId = modelCacheHelper.getDimension(dimNumber).getId();
            members = memberPropCache.getMembersByPropValues(dimId, entityId);
        }else if(EntityTypeEnum.ENTITY.getCode().equals(entityType)) {
            // For an entity-type record, the member is looked up first so that its number can be
            // used for the range lookup.
            Member member = modelCacheHelper.getMember(dimNumber, entityId);
            if (null != member) {
                // entity_range must be numeric here, because Integer.parseInt throws on any other
                // text.
                members = modelCacheHelper.getMember(dimNumber, member.getNumber(), Integer.parseInt(entityRange));
            }
        }
        Set<Long> entitySet = new HashSet<>(16);
        if (null != members) {
            members.forEach(e -> entitySet.add(e.getId()));
        }
        return entitySet;

    }


    /**
     * 添加模型
     *
     * @param qfBuilder
     * @param modelId
     */
    private static void addModelQFilter(QFBuilder qfBuilder, Long modelId) {
        qfBuilder.add(new QFilter("modelid", "=", modelId));
    }

    /**
     * 添加用户过滤
     *
     * @param qfBuilder
     */
    private static void addUserQFilter(QFBuilder qfBuilder) {
        // A user's group ids are added to the user filter so that permissions assigned to a group
        // also match. For example, user 10 in groups 7 and 8 gives userid in {10, 7, 8}.
        Set<Long> userIds = new HashSet<>(16);
        userIds.add(UserUtils.getUserId());
        Map<Long, List<Long>> usrGrpUserList = getUsrGrpUserList(userIds);
        //将用户组也加入进去
        usrGrpUserList.forEach((key, value) -> userIds.addAll(value));

        //追加用户
        qfBuilder.add(new QFilter("userid", "in", userIds));

    }


    /**
     * 追加模板过滤
     *
     * @param qfBuilder
     * @param templates
     */
    private static void addTemplateQFilter(QFBuilder qfBuilder, Set<Long> templates, TemplateTypeEnum templateType) {
        // A null set skips the filter, while an empty set still adds an "in" filter on the chosen
        // column.
        if (templates == null) {
            // 未传模板，不加模板过滤
            return;
        }
        String templateField = null;
        if (TemplateTypeEnum.BUDGET == templateType) {
            // 流程取流程模板，非流程取预算模板
            templateField = "templateid";
        } else if (TemplateTypeEnum.APPLY == templateType) {
            templateField = "applytemplate";
        }
        qfBuilder.add(new QFilter(templateField, "in", templates));
    }


    /**
     * 实体过滤
     *
     * @param qfBuilder
     * @param entityIds
     * @param selectedMemberIds 查询出的所有成员ID
     * @param notIncludeEntity  是否只查一条实体为0的
     * @param filterEntity      是否按实体过滤
     */
    private static void addEntityQFilter(QFBuilder qfBuilder, Set<Long> entityIds, Set<Long> selectedMemberIds, Long modelId, boolean notIncludeEntity,boolean filterEntity) {
        // Entity-0-only mode wins over every other argument, including entityIds and filterEntity.
        if (notIncludeEntity) {
            qfBuilder.add(new QFilter("entityid", "=", 0L));
            return;
        }
        // With no entities or filtering turned off, records of all entities stay in the result.
        if (entityIds == null || entityIds.size() == 0 ||!filterEntity) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        List<Long> toQueryEntityIds = new ArrayList<>(16);
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());

        // toQueryEntityIds is the growing filter list, while selectedMemberIds is the caller's
        // output set and keeps only the requested ids.
        toQueryEntityIds.addAll(entityIds);
        selectedMemberIds.addAll(entityIds);

        List<CustomPropRelation> propRelations = memberPropCache.getPropRelations(SysDimensionEnum.Entity.getNumber());
        // Adds the property value ids linked to any requested member, so records allocated by
        // property value also match. The contains check keeps the list free of duplicates.
        propRelations.stream()
                .filter(e -> entityIds.contains(e.getMemberId()))
                .forEach(e -> {
                    //加上实体属性做过滤
                    Long propValueId = e.getPropValueId();
                    if (!toQueryEntityIds.contains(propValueId)) {
                        toQueryEntityIds.add(propValueId);
                    }
                });


        if (selectedMemberIds.size() != 0) {
            // One ancestors set, seeded with the selected ids, is shared across all iterations and
            // handed to addAncestors along with the query list.
            Set<Long> ancestors = new HashSet<>(selectedMemberIds);
            for (Long memberId : selectedMemberIds) {
                // 加上祖先成员做过滤
                TemplatePermQueryUtil.addAncestors(ancestors, dimension, toQueryEntityIds, null, memberId);
            }
        }

        //加上一条默认的实体为0的，意味着是有实体权限，不管选择实体是啥都是可以的
        toQueryEntityIds.add(0L);
        // For example, a request for entity 5 whose property value is 9 and whose parent is 1
        // filters on entityid in [5, 9, 1, 0].
        qfBuilder.add(new QFilter("entityid", "in", toQueryEntityIds));

    }


    /**
     * 查询方案下配置的模板
     *
     * @param schemeIds
     * @param templateType
     * @param templateSchemeMap
     * @return
     */
    private static Set<Long> getTemplatesBySchemeIds(Set<Long> schemeIds, TemplateTypeEnum templateType, Map<Long, Set<Long>> templateSchemeMap) {
        Set<Long> templates = new HashSet<>(16);
        // APPLY reads fapplytemplateid. Every other type reads ftemplateid, unlike the record
        // loops, which skip unknown types.
        String templateFieldKey = "ftemplateid";
        if (TemplateTypeEnum.APPLY == templateType) {
            // 流程取流程模板，非流程取预算模板
            templateFieldKey = "fapplytemplateid";
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select " + templateFieldKey + ", fschemeid from t_eb_templateorg where ");
        sqlBuilder.appendIn("fschemeid", schemeIds.toArray());
        // The grouping returns each template and scheme pair once, no matter how many org rows
        // repeat it.
        sqlBuilder.append(" group by " + templateFieldKey + ", fschemeid");


        // The dataset is closed by try-with-resources, and a null dataset is treated as no rows.
        try (DataSet dataSet = DB.queryDataSet("getEntityPermInScheme", DBRoute.of("epm"), sqlBuilder);) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long templateId = next.getLong(templateFieldKey);

                // A zero template id means no template of this type is set on the row, so it goes
                // into neither the set nor the map.
                if (templateId==0) {
                    continue;
                }
                templates.add(templateId);
                // The map is optional, and callers that need only template ids pass null.
                if (templateSchemeMap != null) {
                    Set<Long> refSchemeIds = templateSchemeMap.computeIfAbsent(templateId, k -> new HashSet<>(16));
                    refSchemeIds.add(next.getLong("fschemeid"));
                }
            }
        }
        return templates;
    }


    /**
     * 用户转对应的用户组
     *
     * @param userIdSet
     * @return
     */
    public static Map<Long, List<Long>> getUsrGrpUserList(Set<Long> userIdSet) {
        // Null or empty input returns an empty mutable map without any query.
        if (null == userIdSet || userIdSet.isEmpty()) {
            return new HashMap<>(1);
        }

        List<QFilter> qFilterList = new ArrayList<>(8);
        qFilterList.add(new QFilter("user", "in", userIdSet));
        // Loads user-group staff rows for these users, keyed by primary key. Each value carries a
        // user_id and a usergroup_id.
        Map<Object, DynamicObject> usrGrpUserMap = BusinessDataServiceHelper.loadFromCache(
                "bos_usergroupstaff",
                "usergroup_id, user_id",
                qFilterList.toArray(new QFilter[]{}));

        if (null == usrGrpUserMap || usrGrpUserMap.isEmpty()) {
            return new HashMap<>(1);
        }

        Map<Long, List<Long>> result = new HashMap<>(usrGrpUserMap.size());
        for (Map.Entry<Object, DynamicObject> entry : usrGrpUserMap.entrySet()) {
            DynamicObject dynamic = entry.getValue();
            if (null == dynamic) {
                continue;
            }
            // Groups by user. For example, rows (10, 7) and (10, 8) give {10:[7, 8]}. A user with
            // no group rows has no key.
            List<Long> groups = result.computeIfAbsent(dynamic.getLong("user_id"), k -> new ArrayList<>(16));
            groups.add(dynamic.getLong("usergroup_id"));
        }
        return result;
    }

    /**
     * 删除按属性值分配的模板权限记录
     * @param propValIds
     */
    public static void deletePropertyAllocateRecord(Collection<Long> propValIds){
        // propValIds must be mutable, because removeIf changes the caller's collection in place.
        if (CollectionUtils.isEmpty(propValIds)){
            return;
        }
        propValIds.removeIf(IDUtils::isEmptyLong);
        if (CollectionUtils.isNotEmpty(propValIds)){
            // Property value ids are stored in the entityid column, as in getRefEntitySet's
            // property branch, so this removes records allocated by those values.
            DeleteServiceHelper.delete("eb_templateuser_entity", (new QFilter("entityid", "in", propValIds)).toArray());
        }
    }

}
