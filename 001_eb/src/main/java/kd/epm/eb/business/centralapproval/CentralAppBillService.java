/*
 * Shared lookups for central approval bills: the ids of rows matching a filter, whether a user may
 * administer a model, and the organization members under a central entity. Each method runs its
 * own queries and keeps no state besides the singleton instance. The model cache supplies the
 * entity dimension used to expand members.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 集中审批单的公共查询
 */
public class CentralAppBillService {

    private static class InnerClass {
        private static final CentralAppBillService instance = new CentralAppBillService();
    }

    public static CentralAppBillService getInstance() {
        return InnerClass.instance;
    }

    private CentralAppBillService() {
    }

    /**
     * 按条件查询实体的id
     */
    public List<Object> getIdList(QFilter filter, String entity, String orderBy) {
        List<Object> ids = new ArrayList<>(16);
        // A null filter passes a null filter array, so the query is not narrowed. Rows come back
        // in orderBy order and only the id column is read.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter == null ? null : filter.toArray(), orderBy)) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    /**
     * 当前用户是否为体系管理员
     */
    public boolean isModelAdmin(Long modelId) {
        // Delegates with the id of the current user.
        return isModelAdmin(modelId, UserUtils.getUserId());
    }

    /**
     * 用户是否为体系管理员：系统管理员，或体系的创建人
     */
    public boolean isModelAdmin(Long modelId, Long userId) {
        // An empty user id is never an admin; this is checked before the system-admin lookup.
        if (IDUtils.isEmptyLong(userId)) {
            return false;
        }
        // System admins pass without any model, so this check comes before the model id test.
        if (PermissionServiceHelper.isAdminUser(userId)) {
            return true;
        }
        if (IDUtils.isEmptyLong(modelId)) {
            return false;
        }
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id, creator",
                new QFilter("id", "=", modelId).toArray());
        // Beyond system admins, only the model's creator qualifies; a model id with no matching
        // row gives false.
        return model != null && userId.equals(model.getLong("creator"));
    }

    /**
     * 中心单位下的组织成员id
     *
     * @param centralEntity 中心单位（组织成员id）
     * @param viewId        组织视图，0 为基础视图
     * @param modelId       体系
     * @param range         范围（RangeEnum 的 index）
     */
    public Set<Long> getEntities(Long centralEntity, Long viewId, Long modelId, int range) {
        Set<Long> result = new HashSet<>(16);
        // An empty central entity, or one not found in the entity dimension, yields an empty set
        // rather than an error.
        if (IDUtils.isEmptyLong(centralEntity)) {
            return result;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension entityDim = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        Member member = entityDim.getMember(centralEntity);
        if (member == null) {
            return result;
        }
        // An empty view id is turned into null before the cache lookup; the parameter note treats
        // 0 as the base view.
        Long view = IDUtils.isEmptyLong(viewId) ? null : viewId;
        // Members are looked up by the central member's number and the range, and only their ids
        // are kept; the set drops duplicates.
        for (Member m : modelCache.getMember(SysDimensionEnum.Entity.getNumber(), view, member.getNumber(), range)) {
            result.add(m.getId());
        }
        return result;
    }
}
