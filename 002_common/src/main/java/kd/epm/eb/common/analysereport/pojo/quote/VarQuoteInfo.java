/*
 * Collects, without duplicates and in first-seen order, the dimension-group ids and condition ids
 * a variable refers to, ignoring empty ids.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The indicators (dimension groups) and judge conditions a variable refers to.
 */
public class VarQuoteInfo {

    private final Set<Long> refDimGroupIds = new LinkedHashSet<>(16);
    private final Set<Long> refConditionIds = new LinkedHashSet<>(16);

    public void addDimGroupId(Long dimGroupId) {
        // Null and 0 are both treated as "no id", e.g. adding 5, 0, 7, 5 leaves [5, 7].
        if (dimGroupId != null && dimGroupId != 0L) {
            refDimGroupIds.add(dimGroupId);
        }
    }

    public void addConditionId(Long conditionId) {
        if (conditionId != null && conditionId != 0L) {
            refConditionIds.add(conditionId);
        }
    }

    /**
     * Returns the live set, so callers see later additions and can change it.
     */
    public Set<Long> getRefDimGroupIds() {
        return refDimGroupIds;
    }

    public Set<Long> getRefConditionIds() {
        return refConditionIds;
    }
}
