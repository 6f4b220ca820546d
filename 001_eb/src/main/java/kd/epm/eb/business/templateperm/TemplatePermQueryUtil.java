/*
 * Helpers for template permission queries. getRowMeta defines the twelve-column layout of result
 * rows. removeNotIncludeRecord drops permission records whose entity is unknown in the model's
 * caches or lies outside the selected entities. When the caller passes a baseDataMap, it also
 * gathers the ids that still need a name and number and hands them to addBaseDataMap, which
 * resolves them in batches. addAncestors separately walks a member's parent chain. All collections
 * are owned by the caller and filled in place.
 */
package kd.epm.eb.business.templateperm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.templateperm.EntityTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;

public class TemplatePermQueryUtil {

    /**
     * Columns are added in list order, and the RowMeta column positions follow that order, so rows
     * built against it must supply values in this sequence.
     */
    public static RowMeta getRowMeta() {
        List<Field> fields = new ArrayList<>(8);
        fields.add(new Field("usertype", DataType.StringType));
        fields.add(new Field("name", DataType.StringType));
        fields.add(new Field("number", DataType.StringType));
        fields.add(new Field("model", DataType.StringType));
        fields.add(new Field("templatetype", DataType.StringType));
        fields.add(new Field("templatename", DataType.StringType));
        fields.add(new Field("templatenumber", DataType.StringType));
        fields.add(new Field("entityname", DataType.StringType));
        fields.add(new Field("entitynumber", DataType.StringType));
        fields.add(new Field("entityrange", DataType.StringType));
        fields.add(new Field("entityexclude", DataType.BooleanType));
        fields.add(new Field("permsource", DataType.StringType));

        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * 递归收集指定成员的所有上级成员
     */
    public static void addAncestors(Set<Long> ancestors, Dimension dimension,
                                    List<Long> toQueryEntityIds, Map<Long, BasedataPojo> baseDataMap,
                                    Long memberId) {
        // An id that is not in the dimension ends the walk without error. The starting member
        // itself gets a map entry, not just its ancestors.
        Member member = dimension.getMember(memberId);
        if (member == null) {
            return;
        }

        if (baseDataMap != null) {
            BasedataPojo basedataPojo = new BasedataPojo(memberId, member.getName(), member.getNumber());
            baseDataMap.put(memberId, basedataPojo);
        }

        Long parentId = member.getParentId();
        // A null or zero parent marks a root and stops the walk.
        if (parentId == null || parentId == 0L) {
            return;
        }

        // Set.add returns false for a parent already seen, which stops the recursion and keeps
        // toQueryEntityIds free of duplicates. For a chain A to B to C, starting at C adds B and
        // then A; a later call on a sibling of C adds nothing past B.
        if (ancestors.add(parentId)) {
            toQueryEntityIds.add(parentId);
            addAncestors(ancestors, dimension, toQueryEntityIds, baseDataMap, parentId);
        }
    }

    public static void removeNotIncludeRecord(DynamicObjectCollection records,
                                              Map<Long, BasedataPojo> baseDataMap,
                                              Set<Long> selectedEntityIds, long modelId) {
        // An empty input returns before any cache is created.
        if (records.size() == 0) {
            return;
        }

        List<DynamicObject> toRemoveRecords = new ArrayList<>(16);
        Set<Long> userIds = new HashSet<>(16);
        Set<Long> applyTemplates = new HashSet<>(16);
        Set<Long> templates = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        for (DynamicObject record : records) {
            Long entityId = record.getLong("entityid");
            // A record with a non-zero entity id is dropped when the id is found neither as an
            // entity dimension member nor as a custom property value. Records with entity id 0
            // skip this check.
            if (entityId != 0L && modelCacheHelper.getMember(dimNumber, entityId) == null
                    && memberPropCache.getPropertyValue(entityId) == null) {
                toRemoveRecords.add(record);
                continue;
            }

            boolean retain = true;
            String entityRange = record.getString("entity_range");
            String entityType = record.getString("entitytype");
            // Range filtering applies only to entity-type records, and only when the selection is
            // non-empty; an empty selection keeps them all.
            if ((EntityTypeEnum.ENTITY.getCode()).equals(entityType) && selectedEntityIds.size() != 0) {
                // 授权范围内的成员须至少包含一个已选成员，否则剔除该记录
                boolean contain = false;
                if (entityId != 0L) {
                    Member member = modelCacheHelper.getMember(dimNumber, entityId);
                    // entity_range is parsed as an int and passed with the member number to expand
                    // the member into the members its range covers; a non-numeric value throws
                    // NumberFormatException.
                    List<Member> members = modelCacheHelper.getMember(dimNumber, member.getNumber(), Integer.parseInt(entityRange));
                    for (Member mem : members) {
                        if (selectedEntityIds.contains(mem.getId())) {
                            contain = true;
                            break;
                        }
                    }
                    // If no member in the expanded range is selected, the record is dropped.
                    if (!contain) {
                        retain = false;
                    }
                }
            }

            if (!retain) {
                toRemoveRecords.add(record);
                continue;
            }

            // Name lookups are gathered only for records that are kept, and only when the caller
            // asked for names.
            if (baseDataMap != null) {
                addQuerySet(baseDataMap, record, userIds, "userid");
                addQuerySet(baseDataMap, record, applyTemplates, "applytemplate");
                addQuerySet(baseDataMap, record, templates, "templateid");

                // Entity names come straight from the in-memory caches rather than a query. The
                // cache is chosen by entitytype, and a custom property with no cached value adds
                // no entry.
                if (!baseDataMap.containsKey(entityId) && entityId != 0L) {
                    if ((EntityTypeEnum.ENTITY.getCode()).equals(entityType)) {
                        Member member = modelCacheHelper.getMember(dimNumber, entityId);
                        BasedataPojo basedataPojo = new BasedataPojo(entityId, member.getName(), member.getNumber());
                        baseDataMap.put(entityId, basedataPojo);
                    } else if ((EntityTypeEnum.DEFINED_PROPERTY.getCode()).equals(entityType)) {
                        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(entityId);
                        if (propertyValue != null) {
                            BasedataPojo basedataPojo = new BasedataPojo(entityId, propertyValue.getName(), propertyValue.getNumber());
                            baseDataMap.put(entityId, basedataPojo);
                        }
                    }
                }
            }
        }

        // Removal waits until after the loop so the collection is not changed while it is being
        // iterated.
        toRemoveRecords.forEach(records::remove);

        if (baseDataMap != null) {
            // Ids already present in the map were left out by addQuerySet, so only unresolved ids
            // are queried here.
            addBaseDataMap(baseDataMap, userIds, applyTemplates, templates);
        }
    }

    public static void addBaseDataMap(Map<Long, BasedataPojo> baseDataMap, Set<Long> userIds,
                                      Set<Long> applyTemplates, Set<Long> templates) {

        // The same id list is first resolved as users and then as user groups. A group entry
        // overwrites a user entry with the same id, so that id ends up with the group's name.
        if (userIds.size() != 0) {
            List<Long> userID = new ArrayList<>(userIds);
            List<Map<String, Object>> userInfos = UserServiceHelper.getUserInfoByID(userID);
            for (Map<String, Object> userInfo : userInfos) {
                Long userId = ConvertUtils.toLong(userInfo.get("id"));
                BasedataPojo basedataPojo = new BasedataPojo(userId, userInfo.get("name").toString(), userInfo.get("number").toString());
                baseDataMap.put(userId, basedataPojo);
            }

            // 查用户组
            Map<Object, DynamicObject> usrGrpObjs = getUsrGrpObjById(userID);
            for (Map.Entry<Object, DynamicObject> entry : usrGrpObjs.entrySet()) {
                Long userId = ConvertUtils.toLong(entry.getKey());
                DynamicObject userGroup = entry.getValue();
                BasedataPojo basedataPojo = new BasedataPojo(userId, userGroup.getString("name"), userGroup.getString("number"));
                baseDataMap.put(userId, basedataPojo);
            }
        }

        if (applyTemplates.size() != 0) {
            // Apply templates and templates are queried from separate entities but written to one
            // Long-keyed map. Templates are written last, so they replace any earlier entry with
            // an equal id.
            QFilter qFilter = new QFilter("id", "in", applyTemplates);
            DynamicObjectCollection queryTemplates = QueryServiceHelper.query("eb_applytemplate",
                    "id, name, number", new QFilter[]{qFilter});
            addToBaseDataMap(queryTemplates, baseDataMap, null);
        }

        if (templates.size() != 0) {
            QFilter qFilter = new QFilter("id", "in", templates);
            DynamicObjectCollection queryTemplates = QueryServiceHelper.query("eb_templateentity", "id, name, number", new QFilter[]{qFilter});
            addToBaseDataMap(queryTemplates, baseDataMap, null);
        }
    }

    /**
     * Reads any long id field, not only user ids. Zero and ids already in the map are skipped, so
     * each id is queried at most once per batch.
     */
    private static void addQuerySet(Map<Long, BasedataPojo> baseDataMap, DynamicObject record, Set<Long> querySet, String fieldKey) {
        long userId = record.getLong(fieldKey);
        if (!baseDataMap.containsKey(userId) && userId != 0L) {
            querySet.add(userId);
        }
    }

    public static void addToBaseDataMap(DynamicObjectCollection baseDataCollection,
                                        Map<Long, BasedataPojo> baseDataMap,
                                        Set<Long> refValueIds) {
        // Each row overwrites any existing entry for its id. refValueIds is optional and, when
        // given, collects every id seen.
        baseDataCollection.forEach(e -> {
            long id = e.getLong("id");
            if (refValueIds != null) {
                refValueIds.add(id);
            }
            BasedataPojo basedataPojo = new BasedataPojo(id, e.getString("name"), e.getString("number"));
            baseDataMap.put(id, basedataPojo);
        });
    }

    public static Map<Object, DynamicObject> getUsrGrpObjById(List<Long> usrGrpIds) {
        // A null or empty list returns an empty map without loading anything; otherwise the map
        // returned by the cache-backed loader is passed through as is.
        return CollectionUtils.isEmpty(usrGrpIds) ? new HashMap<>(1) : BusinessDataServiceHelper.loadFromCache(usrGrpIds.toArray(), "bos_usrgrp");
    }

    /**
     * Works the same way as the user group lookup, but loads user objects.
     */
    public static Map<Object, DynamicObject> getUsrObjById(List<Long> usrIds) {
        return CollectionUtils.isEmpty(usrIds) ? new HashMap<>(1) : BusinessDataServiceHelper.loadFromCache(usrIds.toArray(), "bos_user");
    }
}
