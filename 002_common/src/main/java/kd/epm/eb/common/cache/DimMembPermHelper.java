/*
 * Works out which members of a dimension a user may read or write from that user's rows in the
 * permission entity. The result comes back as member ids, member numbers, a set narrowed by a
 * group setting, or a checker covering every dimension of a dataset. Every public entry point
 * funnels into the package-level getPermMembIds, which returns null for no restriction and a set
 * otherwise, so callers must tell null apart from an empty set. Rows are matched on model,
 * dimension and user, narrowed by business model and by the permission bit asked for, and a row
 * carrying the extend bit grants the member's whole subtree.
 */
package kd.epm.eb.common.cache;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 维度成员权限。
 * 权限记录（eb_dimmembperm：model、bizmodel（0=所有业务模型）、dimension、user、member、permval 权限位
 * {@link DimMembPermType}）；体系管理员、以及没有任何权限记录的维度（不受控）返回 null，表示全部成员有权限。
 */
public class DimMembPermHelper {

    public static final String ENTITY_PERM = "eb_dimmembperm";

    private DimMembPermHelper() {
    }

    /**
     * 当前用户有（hasPerm=true）或没有（false）权限的成员id；null 表示全部有权限
     */
    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, DimMembPermType permType,
            boolean hasPerm) {
        // Uses the current user's id.
        return getPermMembIds(UserUtils.getUserId(), dimNumber, modelId, bizModelId, permType, hasPerm);
    }

    public static Set<Long> getPermMembIds(Long userId, String dimNumber, Long modelId, Long bizModelId,
            DataPermTypeEnum permType, boolean hasPerm) {
        return getPermMembIds(userId, dimNumber, modelId, bizModelId, toPermType(permType), hasPerm);
    }

    public static Set<Long> getReadPermMembIds(String dimNumber, Long modelId, Long bizModelId, boolean hasPerm) {
        return getPermMembIds(dimNumber, modelId, bizModelId, DimMembPermType.READ, hasPerm);
    }

    /**
     * 按组合权限过滤：组合配置中有该维度时，与配置的成员取交集
     */
    public static Set<Long> getPermMembIdsByGroup(String dimNumber, Long modelId, Long bizModelId,
            Map<String, Set<Long>> combPermMap, DimMembPermType permType) {
        // Ids the current user may use for this dimension; null means no restriction.
        Set<Long> ids = getPermMembIds(dimNumber, modelId, bizModelId, permType, true);
        Set<Long> comb = combPermMap == null ? null : combPermMap.get(dimNumber);
        if (comb == null) {
            return ids;
        }
        // E.g. ids {1, 2, 3} and group set {2, 3, 4} give {2, 3} in the group's order. Null ids
        // give a copy of the group set. A dimension missing from the group map returns ids
        // unchanged, possibly null.
        Set<Long> result = new LinkedHashSet<>(comb);
        if (ids != null) {
            result.retainAll(ids);
        }
        return result;
    }

    /**
     * 当前用户有（hasPerm=true）或没有（false）权限的成员编码；null 表示全部有权限
     */
    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long bizModelId,
            DimMembPermType permType, boolean hasPerm) {
        Set<Long> ids = getPermMembIds(dimNumber, modelId, bizModelId, permType, hasPerm);
        if (ids == null) {
            return null;
        }
        // Ids the dimension cannot resolve are dropped. An unknown dimension yields an empty set
        // rather than null, which callers read as no members.
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        Set<String> numbers = new LinkedHashSet<>(ids.size());
        if (dimension != null) {
            for (Member member : dimension.getMemberByIds(ids)) {
                numbers.add(member.getNumber());
            }
        }
        return numbers;
    }

    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long bizModelId,
            DataPermTypeEnum permType, boolean hasPerm) {
        return getPermMembNumbers(dimNumber, modelId, bizModelId, toPermType(permType), hasPerm);
    }

    /**
     * 数据集各维度的成员权限检查器
     */
    public static DimMemberPermChecker getPermChecker(Long modelId, Long datasetId, Long userId, DimMembPermType permType) {
        DimMemberPermChecker checker = new DimMemberPermChecker();
        // A null model gives an empty checker.
        if (IDUtils.isNull(modelId)) {
            return checker;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = IDUtils.isNull(datasetId) ? 0L : modelCache.getBusModelByDataSet(datasetId);
        // A null dataset uses every model dimension and business model 0, which accepts rows of
        // all business models.
        List<Dimension> dimensions = IDUtils.isNull(datasetId) ? modelCache.getDimensionList()
                : modelCache.getDimensionList(datasetId);
        for (Dimension dimension : dimensions) {
            // An unrestricted dimension is added with a null set.
            checker.addDimension(dimension.getNumber(),
                    getPermMembIds(userId, dimension.getNumber(), modelId, bizModelId, permType, true));
        }
        return checker;
    }

    private static DimMembPermType toPermType(DataPermTypeEnum permType) {
        // Anything other than WRITE, null included, maps to READ.
        return permType == DataPermTypeEnum.WRITE ? DimMembPermType.WRITE : DimMembPermType.READ;
    }

    static Set<Long> getPermMembIds(Long userId, String dimNumber, Long modelId, Long bizModelId,
            DimMembPermType permType, boolean hasPerm) {
        // A null model or dimension number means no restriction.
        if (IDUtils.isNull(modelId) || dimNumber == null) {
            return null;
        }
        // A user with root permission on the model is never restricted.
        if (ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
            return null;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        if (dimension == null) {
            return null;
        }
        QFilter[] dimFilters = new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("dimension", "=", dimension.getId())};
        // The existence check covers all users. A dimension with rows for others but none for this
        // user therefore gives an empty set (when hasPerm is true), not null.
        if (!QueryServiceHelper.exists(ENTITY_PERM, dimFilters)) {
            // 维度不受权限控制
            return null;
        }
        // A null permission type is treated as READ.
        DimMembPermType type = permType == null ? DimMembPermType.READ : permType;
        QFilter[] filters = new QFilter[]{dimFilters[0], dimFilters[1], new QFilter("user", "=", userId)};
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_PERM, "bizmodel, member, permval", filters);
        Set<Long> permitted = new LinkedHashSet<>(16);
        for (DynamicObject row : rows) {
            Long rowBizModel = row.getLong("bizmodel");
            // A row whose business model is 0 applies to all, and a null or 0 request accepts
            // every row. E.g. a request for 100 keeps rows with 0 and 100 and skips 200.
            if (IDUtils.isNotNull(rowBizModel) && IDUtils.isNotNull(bizModelId) && !rowBizModel.equals(bizModelId)) {
                continue;
            }
            // permval is narrowed to a byte before the bit tests, so only its low eight bits
            // count.
            byte permVal = (byte) row.getInt("permval");
            if (!type.isSatisfied(permVal)) {
                continue;
            }
            // Rows pointing at members the cached dimension cannot resolve are skipped.
            Member member = dimension.getMember(row.getLong("member"));
            if (member == null) {
                continue;
            }
            // With the extend bit the member and all its descendants are granted; otherwise only
            // the member itself.
            if (DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal)) {
                for (Member m : member.getAllMembers()) {
                    permitted.add(m.getId());
                }
            } else {
                permitted.add(member.getId());
            }
        }
        if (hasPerm) {
            return permitted;
        }
        // Complement over all dimension members. E.g. members {1, 2, 3, 4} with permitted {2, 4}
        // give {1, 3}, in getAllMembers order.
        Set<Long> noPerm = new LinkedHashSet<>(16);
        Set<Long> permittedSet = new HashSet<>(permitted);
        for (Member member : dimension.getAllMembers()) {
            if (!permittedSet.contains(member.getId())) {
                noPerm.add(member.getId());
            }
        }
        return noPerm;
    }
}
