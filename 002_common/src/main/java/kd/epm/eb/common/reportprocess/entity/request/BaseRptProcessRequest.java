/*
 * Describes one report process query: a model, an entity dimension view, the period, data type and
 * version, and a list of template and entity-range entries. Its helpers expand each entry's entity
 * range into concrete member ids through MemberHelper and the model cache, then group those ids by
 * template entry or by template id. getQuerySql combines the template ids and expanded entity ids
 * with period, data type and version into a select over report process rows, newest first. The
 * model cache helper is looked up from modelId on first request unless one is injected.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class BaseRptProcessRequest {
    private Long modelId;
    private Long entityViewId;// 实体维度视图id
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;
    //模型缓存对象，未设置时按模型id获取
    private IModelCacheHelper modelCacheHelper;


    /**
     * Synchronized so the lazy lookup runs at most once per instance. A helper given to
     * setModelCacheHelper is returned as is, instead of one looked up by modelId.
     */
    public synchronized IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    public synchronized void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    /**
     * 是否包含已停用的模板或实体成员
     */
    private boolean hasDisableEntity=false;

    public boolean isHasDisableEntity() {
        return hasDisableEntity;
    }

    public void setHasDisableEntity(boolean hasDisableEntity) {
        this.hasDisableEntity = hasDisableEntity;
    }

    /**
     * 模板与实体范围列表
     */
    private List<TemplateEntityDto> templateEntityDtoList;


    /**
     * The list is marked NotNull. getTemplateIdSet, getEntityIdSet and getEntityRangeMap iterate
     * it without a null check, while the two map builders return an empty map for a null or empty
     * list.
     */
    public BaseRptProcessRequest(Long modelId, Long entityViewId, Long periodId, Long dataTypeId, Long versionId, @NotNull List<TemplateEntityDto> templateEntityDtoList) {
        this.modelId = modelId;
        this.entityViewId = entityViewId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.templateEntityDtoList = templateEntityDtoList;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public List<TemplateEntityDto> getTemplateEntityDtoList() {
        return templateEntityDtoList;
    }

    public void setTemplateEntityDtoList(List<TemplateEntityDto> templateEntityDtoList) {
        this.templateEntityDtoList = templateEntityDtoList;
    }

    /**
     * Returns a new mutable list holding only this request; adding to the list does not change the
     * request.
     */
    public List<BaseRptProcessRequest> toList() {
        List<BaseRptProcessRequest> result = new ArrayList<>(16);
        result.add(this);
        return result;
    }

    /**
     * Joins the three ids with '#'. For example, period 1, data type 2 and version 3 give "1#2#3",
     * and a null id appears as the text "null".
     */
    public String getPdvStr(){
        return this.periodId + "#" +this.dataTypeId+ "#" +this.versionId;
    }

    /**
     * Duplicate template ids across entries collapse into one.
     */
    public Set<Long> getTemplateIdSet(){
        Set<Long> result = new HashSet<>(16);
        for (TemplateEntityDto templateEntityDto : templateEntityDtoList) {
            result.add(templateEntityDto.getTemplateId());
        }
        return result;
    }

    /**
     * An entry whose range equals RangeEnum.VALUE_10 contributes only its own entity id. Any other
     * range is expanded into member ids of the entity view, and all ids are merged without
     * duplicates. The model cache comes from modelId directly, so a helper set through
     * setModelCacheHelper is not used here. No per-call cache is kept, so a repeated entity and
     * range pair is looked up again.
     */
    public Set<Long> getEntityIdSet(){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> result = new HashSet<>(16);
        for (TemplateEntityDto templateEntityDto : templateEntityDtoList) {
            if (RangeEnum.VALUE_10.getValue() == templateEntityDto.getEntityRange()) {
                result.add(templateEntityDto.getEntityId());
            } else {
                List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper, entityViewId, templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                for (Member member : entityMemberByView) {
                    result.add(member.getId());
                }
            }
        }
        return result;
    }


    /**
     * Keys are the TemplateEntityDto entries themselves, so entries that compare equal share one
     * set and add to it.
     */
    public Map<TemplateEntityDto, Set<Long>> getTemplateDtoEntityMap() {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<TemplateEntityDto, Set<Long>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(templateEntityDtoList)) {
            return result;
        }
        //按视图、实体和范围缓存成员
        Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
        String entityViewIdStr = String.valueOf(this.entityViewId);
        for (TemplateEntityDto templateEntityDto : templateEntityDtoList) {
            Set<Long> entityIds = result.computeIfAbsent(templateEntityDto, t -> new HashSet<>(16));
            if (RangeEnum.VALUE_10.getValue() == templateEntityDto.getEntityRange()) {
                entityIds.add(templateEntityDto.getEntityId());
            } else {
                // The key is the view id, entity id and range joined as text. For example, view 7,
                // entity 12 and range 20 give "71220".
                String entityRangeCacheKey=entityViewIdStr+templateEntityDto.getEntityId()+templateEntityDto.getEntityRange();
                Set<Long> cacheEntityIds = entityRangeCache.get(entityRangeCacheKey);
                if (cacheEntityIds==null){
                    List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper, this.entityViewId, templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                    cacheEntityIds = entityMemberByView.stream().map(e -> e.getId()).collect(Collectors.toSet());
                    entityRangeCache.put(entityRangeCacheKey,cacheEntityIds);
                }
                // The cached ids are copied into the entry's own set with addAll, so the cache and
                // other entries never share that set.
                entityIds.addAll(cacheEntityIds);
            }
        }
        return result;
    }

    /**
     * 返回模板对应的实体成员（不含编码以offsetentry结尾的成员）
     */
    public Map<Long, Set<Long>> getTemplateEntityMap() {
        // The empty map returned here is immutable, so callers must not add to it.
        if (CollectionUtils.isEmpty(templateEntityDtoList)) {
            return Collections.emptyMap();
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Set<Long>> entityRangeCache = new LinkedHashMap<>();
        // LinkedHashMap keeps templates in the order they first appear in the entry list.
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        String entityViewIdStr = String.valueOf(this.entityViewId);
        for (TemplateEntityDto templateEntityDto : templateEntityDtoList) {
            // Entries that share a template id merge their entity ids into one set.
            Set<Long> entityIds = result.computeIfAbsent(templateEntityDto.getTemplateId(), t -> new HashSet<>(16));
            if (RangeEnum.VALUE_10.getValue() == templateEntityDto.getEntityRange()) {
                // A VALUE_10 entry adds its entity id even if that member's number ends with
                // "offsetentry"; the filter below applies only to expanded ranges.
                entityIds.add(templateEntityDto.getEntityId());
            } else {
                String entityRangeCacheKey=entityViewIdStr+templateEntityDto.getEntityId()+templateEntityDto.getEntityRange();
                Set<Long> cacheEntityIds = entityRangeCache.get(entityRangeCacheKey);
                if (cacheEntityIds==null){
                    List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper, this.entityViewId, templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                    // Members whose number ends with "offsetentry" are dropped before caching, so
                    // this cache holds filtered sets and is kept apart from the one in
                    // getTemplateDtoEntityMap.
                    cacheEntityIds = entityMemberByView.stream().filter(e->!e.getNumber().endsWith("offsetentry")).map(e -> e.getId()).collect(Collectors.toSet());
                    entityRangeCache.put(entityRangeCacheKey,cacheEntityIds);
                }
                entityIds.addAll(cacheEntityIds);
            }
        }
        return  result;
    }


    /**
     * Keeps one range per entity id. When several entries share an entity, the last entry in the
     * list wins: entity 12 with ranges 10 and then 20 maps to 20.
     */
    public Map<Long, Integer> getEntityRangeMap() {
        Map<Long, Integer> result = new HashMap<>(16);
        for (TemplateEntityDto templateEntityDto : templateEntityDtoList) {
            result.put(templateEntityDto.getEntityId(),templateEntityDto.getEntityRange());
        }
        return result;
    }

    /**
     * Starts from ReportProcess.getSelectAllFieldSql and binds period, data type and version as
     * parameters. The template and entity IN filters are added only when their sets are non-empty,
     * so an empty set leaves that column unfiltered instead of matching no rows.
     */
    public SqlBuilder getQuerySql() {
        SqlBuilder sqlBuilder = ReportProcess.getSelectAllFieldSql();
        sqlBuilder.append(" where fperiod = ? ", periodId);
        sqlBuilder.append(" and fdatatype = ? ", dataTypeId);
        sqlBuilder.append(" and fversion = ? ", versionId);
        Set<Long> templateIdSet = this.getTemplateIdSet();
        Set<Long> entityIdSet = this.getEntityIdSet();
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn("ftemplate",templateIdSet.toArray());
        }
        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            sqlBuilder.append(" and");
            sqlBuilder.appendIn("fentity",entityIdSet.toArray());
        }
        // Rows with the latest fcreatedate come first.
        sqlBuilder.append(" order by fcreatedate desc");
        return sqlBuilder;
    }

}
