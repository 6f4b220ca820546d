/*
 * Carries the parameters of one integration run: dimension filters, target scheme ids, business
 * model, model and action ids, and flags for deleting old data, filtering by entity permission and
 * out. The filters list and the replaceMembers map are created lazily on first get.
 * `targetSchemeIds` is not created lazily, so it can be null.
 */
package kd.epm.eb.business.dataintegration.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;

/**
 * Jackson skips the replaceMembers property both when writing and when reading JSON. A
 * deserialized condition therefore starts with the map null, and `getReplaceMembers` turns that
 * into an empty map.
 */
@JsonIgnoreProperties("replaceMembers")
public class ExecuteCondition {

    /**
     * 被替换的成员
     */
    private Map<String, List<Member>> replaceMembers;

    private boolean delOldData;

    private boolean filterEntityPerm;

    /**
     * 筛选条件
     */
    private List<DataIntegrationQuery> filters;

    /**
     * 目标方案
     */
    private Set<Long> targetSchemeIds;

    private Long bizModelId;

    private Long modelId;

    private Long actionId;

    /**
     * The field is named isOut, but its accessors are `isOut` and `setOut`, so bean-based tools
     * such as Jackson see the property as "out".
     */
    private boolean isOut;

    public boolean isDelOldData() {
        return delOldData;
    }

    public void setDelOldData(boolean delOldData) {
        this.delOldData = delOldData;
    }

    public List<DataIntegrationQuery> getFilters() {
        // Created with capacity 16 on first access, so callers can add filters straight to the
        // returned list. A null set through `setFilters` is replaced by a fresh empty list on the
        // next get.
        if (filters == null) {
            filters = new ArrayList<>(16);
        }
        return filters;
    }

    public void setFilters(List<DataIntegrationQuery> filters) {
        this.filters = filters;
    }

    public Set<Long> getTargetSchemeIds() {
        return targetSchemeIds;
    }

    public void setTargetSchemeIds(Set<Long> targetSchemeIds) {
        this.targetSchemeIds = targetSchemeIds;
    }

    public boolean isFilterEntityPerm() {
        return filterEntityPerm;
    }

    public void setFilterEntityPerm(boolean filterEntityPerm) {
        this.filterEntityPerm = filterEntityPerm;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public boolean isOut() {
        return isOut;
    }

    public void setOut(boolean out) {
        isOut = out;
    }

    public void setReplaceMembers(Map<String, List<Member>> replaceMembers) {
        this.replaceMembers = replaceMembers;
    }

    public Map<String, List<Member>> getReplaceMembers() {
        // Created with capacity 16 on first access, so this never returns null, including after
        // JSON deserialization or `setReplaceMembers(null)`.
        if (replaceMembers == null) {
            replaceMembers = new HashMap<>(16);
        }
        return replaceMembers;
    }
}
