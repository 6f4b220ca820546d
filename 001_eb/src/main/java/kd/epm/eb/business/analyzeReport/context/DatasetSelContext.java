/*
 * Gathers, before data is fetched, the dimension groups that conditions refer to and the members
 * each dataset must load. addDimGroup records a group id once and lets that group's executor, if
 * memberGroupMap holds one, register members back through addMember. The executor map must
 * therefore be set before groups are added. Results are read back through getDimGroupIds and
 * getSelectMembers.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;

/**
 * 取数前收集条件引用的维度组及各数据集要取的成员
 */
public class DatasetSelContext {

    private Map<Long, IDimGroupExecutor> memberGroupMap = new HashMap<>(16);
    /** 已收集的维度组id */
    private final Set<Long> dimGroupIds = new LinkedHashSet<>(16);
    /** 数据集id -> 维度编码 -> 成员编码 */
    private final Map<Long, Map<String, Set<String>>> selectMembers = new HashMap<>(4);

    public DatasetSelContext() {
    }

    public DatasetSelContext(Map<Long, IDimGroupExecutor> memberGroupMap) {
        this.memberGroupMap = memberGroupMap;
    }

    public Map<Long, IDimGroupExecutor> getMemberGroupMap() {
        return memberGroupMap;
    }

    public void setMemberGroupMap(Map<Long, IDimGroupExecutor> memberGroupMap) {
        this.memberGroupMap = memberGroupMap;
    }

    /**
     * 收集维度组；维度组有执行器时由执行器登记它要取的成员
     */
    public void addDimGroup(Long dimGroupId) {
        // Null, zero and already-seen ids are skipped. The add inside the condition marks the id
        // before its executor runs, so a group reached again while selecting is not selected
        // twice.
        if (dimGroupId == null || dimGroupId == 0L || !dimGroupIds.add(dimGroupId)) {
            return;
        }
        IDimGroupExecutor executor = memberGroupMap == null ? null : memberGroupMap.get(dimGroupId);
        if (executor != null) {
            executor.select(this);
        }
    }

    public void addMember(Long datasetId, String dimNumber, String memberNumber) {
        // A null argument of any kind is ignored without error.
        if (datasetId == null || dimNumber == null || memberNumber == null) {
            return;
        }
        // Nested maps are created on first use, and members form a set: adding dataset 1,
        // dimension "Entity", member "E1" twice stores it once.
        selectMembers.computeIfAbsent(datasetId, k -> new HashMap<>(16))
                .computeIfAbsent(dimNumber, k -> new HashSet<>(8)).add(memberNumber);
    }

    public Set<Long> getDimGroupIds() {
        return dimGroupIds;
    }

    public Map<Long, Map<String, Set<String>>> getSelectMembers() {
        return selectMembers;
    }
}
