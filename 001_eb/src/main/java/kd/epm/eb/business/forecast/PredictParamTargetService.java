/*
 * Reads and writes prediction target records of the eb_predict_param_target entity, each holding a
 * model, a dataset, a dimconf JSON of configured members per dimension and a dimview JSON of view
 * ids per dimension. The query methods return these five fields, while matchParamTarget loads the
 * targets of one model and dataset and keeps those whose configured members, expanded through the
 * model cache, contain given member numbers. save creates or updates a record, and delete removes
 * it with its factors through PredictParamFactorService; both run in a transaction. Callers reach
 * one shared instance through getInstance.
 */
package kd.epm.eb.business.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

public class PredictParamTargetService {

    private static final Log log = LogFactory.getLog(PredictParamTargetService.class);

    private static final String ENTITY_NAME = "eb_predict_param_target";

    /**
     * Holder idiom: the instance is built when InnerClass is first loaded, on the first
     * getInstance call, and JVM class initialisation makes that happen once.
     */
    private static class InnerClass {
        private static final PredictParamTargetService instance = new PredictParamTargetService();
    }

    public static PredictParamTargetService getInstance() {
        return PredictParamTargetService.InnerClass.instance;
    }

    private PredictParamTargetService() {
    }

    public DynamicObject query(Long targetId) {
        QFilter qFilter = new QFilter ("id", "=", targetId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne (ENTITY_NAME, "id, model, dataset, dimconf, dimview",
                qFilter.toArray());
        // A missing record throws a business exception telling the user to reconfigure, unlike
        // queryMemory, which returns null.
        if (dynamicObject == null) {
            throw new KDBizException (ResManager.loadKDString("预测对象已被删除，请重新配置。", "PredictParamTargetService_1",
                    "epm-eb-business", new Object[0]));
        }
        return dynamicObject;
    }

    public DynamicObjectCollection queryByModel(Long modelId) {
        QFilter qFilter = new QFilter ("model", "=", modelId);
        return QueryServiceHelper.query (ENTITY_NAME, "id, model, dataset, dimconf, dimview",
                qFilter.toArray());
    }

    public DynamicObjectCollection queryByModelAndDataset(Long modelId, Long datasetId) {
        QFilter qFilter = new QFilter ("model", "=", modelId);
        qFilter.and (new QFilter ("dataset", "=", datasetId));
        return QueryServiceHelper.query (ENTITY_NAME, "id, model, dataset, dimconf, dimview",
                qFilter.toArray());
    }

    /**
     * Sorting by id descending with a limit of 1 returns the record with the largest id for the
     * model, or null when the model has none.
     */
    public DynamicObject queryMemory(Long modelId) {
        QFilter qFilter = new QFilter ("model", "=", modelId);
        DynamicObjectCollection targets = QueryServiceHelper.query (ENTITY_NAME, "id, model, dataset, dimconf, dimview",
                qFilter.toArray(), "id desc", 1);
        return targets.size() == 0 ? null : targets.get(0);
    }


    /**
     * Same as the single-argument queryMemory, but the newest record is also restricted to the
     * dataset.
     */
    public DynamicObject queryMemory(Long modelId, Long datasetId) {
        QFilter qFilter = new QFilter ("model", "=", modelId);
        qFilter.and(new QFilter ("dataset", "=", datasetId));
        DynamicObjectCollection targets = QueryServiceHelper.query (ENTITY_NAME, "id, model, dataset, dimconf, dimview",
                qFilter.toArray(), "id desc", 1);
        return targets.size() == 0 ? null : targets.get(0);
    }


    /**
     * 按各维度成员匹配预测对象，期间维度和未配置成员的维度不参与匹配
     *
     * @return 匹配到的预测对象id
     */
    public Set<Long> matchParamTarget(Long modelId, Long datasetId, IModelCacheHelper modelCache,
                                     List<Dimension> dimensionList, List<Map<String, String>> validDimNumList) {
        // An empty or null list returns at once, without touching the database.
        if (CollectionUtils.isEmpty(validDimNumList)) {
            return Collections.emptySet();
        }
        // Targets are loaded once and reused for every map, so the JSON of each target is reparsed
        // per map.
        DynamicObjectCollection targets = PredictParamTargetService.getInstance().queryByModelAndDataset(modelId, datasetId);
        Set<Long> targetIds = new HashSet<>(targets.size());
        // A target counts if it matches at least one map; the ids found for each map are merged
        // into one set.
        validDimNumList.forEach(matchDim -> {
            Set<Long> ids = targets.stream().filter(target -> {
                JSONObject dimensionViews = JSON.parseObject(target.getString("dimview"));
                JSONObject dimMembers = JSON.parseObject(target.getString("dimconf"));
                boolean allMatch = true;
                for (Dimension dimension : dimensionList) {
                    String dimNumber = dimension.getNumber();
                    String members = dimMembers.getString(dimNumber);
                    // The budget period dimension and dimensions with no configured members are
                    // skipped, so a target whose dimconf configures nothing matches every map
                    // because allMatch stays true.
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) || StringUtils.isEmpty(members)) {
                        continue;
                    }
                    // The view id for this dimension comes from dimview and selects which member
                    // tree the cache expands against.
                    Long viewId = IDUtils.toLong(dimensionViews.get(dimNumber));
                    List<MemberDto> memberList = JSONObject.parseArray(members, MemberDto.class);
                    // Each configured number is expanded by modelCache.getMember using its scope
                    // parsed as an int; a scope that is not an integer throws
                    // NumberFormatException.
                    List<Member> targetMember = memberList.stream().flatMap(memberDto -> modelCache.getMember(dimNumber, viewId,
                            memberDto.getNumber(), Integer.parseInt(memberDto.getScope())).stream()).collect(Collectors.toList());
                    // The dimension matches when the map's member number appears among the
                    // expanded members, e.g. expansion to E1 and E2 with the map giving E2
                    // matches.
                    allMatch = targetMember.stream().anyMatch(e -> matchDim.get(dimNumber).equals(e.getNumber()));
                    // The first failing dimension ends the loop and rejects the target.
                    if (!allMatch) {
                        break;
                    }
                }
                return allMatch;
            }).map(target -> target.getLong("id")).collect(Collectors.toSet());
            targetIds.addAll(ids);
        });
        return targetIds;
    }

    /**
     * 保存
     *
     * @param id
     * @param modelId
     * @param datasetId
     * @return 保存后的id
     */
    public Long save(Long id, Long modelId, Long datasetId, String dimConf, String dimView) {
        DynamicObject dynamicObject;
        // An empty id creates a new record under a generated global id; otherwise the existing
        // record is loaded and overwritten.
        if (IDUtils.isEmptyLong(id)) {
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject (ENTITY_NAME);
            dynamicObject.set("id", id);
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle (id, ENTITY_NAME);
        }
        dynamicObject.set("model", modelId);
        dynamicObject.set("dataset", datasetId);
        dynamicObject.set("dimconf", dimConf);
        dynamicObject.set("dimview", dimView);
        // The current user and time are stamped on every save, new or updated.
        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        // TX.required joins or opens a transaction; on any failure it is marked for rollback, the
        // error logged, and the message rethrown as KDBizException.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save (new DynamicObject[]{dynamicObject});
            } catch (Throwable e) {
                tx.markRollback();
                this.log.error (e.getMessage(), e);
                throw new KDBizException (e.getMessage());
            }
        }
        // Returns the generated id for a new record, or the id passed in for an update.
        return id;
    }

    public void delete(Long id) {
        // The target and its factors are deleted in one transaction, so a failure in either call
        // rolls back both.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete (ENTITY_NAME, new QFilter[]{new QFilter ("id", "=", id)});
                PredictParamFactorService.getInstance().deleteByTarget(id);
            } catch (Throwable e) {
                tx.markRollback();
                this.log.error (e.getMessage(), e);
                throw new KDBizException (e.getMessage());
            }
        }
    }
}
