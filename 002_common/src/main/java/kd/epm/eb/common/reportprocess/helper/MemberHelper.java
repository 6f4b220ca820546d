/*
 * Resolves members of the Entity dimension in a given view from the model cache, expanding each
 * requested entity by a range. The Set-based getEntityMemberByView does the work. The single-id
 * overload wraps its id in a one-element set, and both id-set methods reduce the members to their
 * ids.
 */
package kd.epm.eb.common.reportprocess.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

public class MemberHelper {
    /**
     * 获取视图下具有指定的层级的成员
     */
    public static List<Member> getEntityMemberByView(IModelCacheHelper modelCacheHelper, Long viewId, Long entityId, Integer range) {
        // The singleton set is never empty, so this path always reaches the dimension lookup.
        return getEntityMemberByView(modelCacheHelper, viewId, Collections.singleton(entityId), range);
    }

    public static List<Member> getEntityMemberByView(IModelCacheHelper modelCacheHelper, Long viewId, Set<Long> entityIds, Integer range) {
        if(entityIds == null || entityIds.size() == 0) {
            return Collections.emptyList();
        }

        Dimension dimension = modelCacheHelper.getDimension("Entity");

        // Members are keyed by number and kept in insertion order. When two requested entities
        // expand to the same member, it is added once, from the first entity that reached it.
        Map<String, Member> members = Maps.newLinkedHashMapWithExpectedSize(entityIds.size());
        for (Long entityId : entityIds) {
            // An entity id with no member in this view is skipped silently and adds nothing to the
            // result.
            Member member = dimension.getMember(viewId, entityId);
            if (member != null) {
                // The member number, not the id, is passed to the cache together with the caller's
                // range.
                List<Member> _members = modelCacheHelper.getMember("Entity", viewId, member.getNumber(), range);
                if (_members != null) {
                    _members.forEach(m -> {
                        if(!members.containsKey(m.getNumber())) {
                            members.put(m.getNumber(), m);
                        }
                    });
                }
            }
        }

        // A new list is returned, so the caller may modify it without touching the map.
        return new ArrayList<>(members.values());
    }

    /**
     * 获取视图下指定范围的组织id集合
     */
    public static Set<Long> getEntityIdSetByView(IModelCacheHelper modelCacheHelper, Long entityViewId, Long entityId, Integer range) {
        // A HashSet is used, so the member order kept by getEntityMemberByView is lost here.
        Set<Long> entityIdSet = new HashSet<>(16);
        List<Member> entityMemberByView = getEntityMemberByView(modelCacheHelper, entityViewId, entityId, range);
        for (Member member : entityMemberByView) {
            entityIdSet.add(member.getId());
        }
        return entityIdSet;
    }

    /**
     * 获取实体维度下特定层级的成员id
     */
    public static Set<Long> getEntityIdSetByMap(Long entityViewId, Map<Long, Integer> entityIdRangeMap,
                                                      IModelCacheHelper modelCacheHelper) {
        Set<Long> entityIdSet = new HashSet<>(16);

        // Each entity is expanded with its own range, and the ids of all expansions are merged, so
        // duplicates collapse.
        for (Map.Entry<Long, Integer> entry : entityIdRangeMap.entrySet()) {
            Integer range = entry.getValue();
            Long entityId = entry.getKey();
            List<Member> entityMemberByView = getEntityMemberByView(modelCacheHelper, entityViewId, entityId, range);
            for (Member member : entityMemberByView) {
                entityIdSet.add(member.getId());
            }
        }
        return entityIdSet;
    }

}
