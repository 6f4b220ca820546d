package kd.epm.eb.common.analysereport.pojo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The variables a report part needs: the indicators (dimension groups) its conditions and functions use.
 */
public class VarParams {

    private final Set<Long> dimMemberGroupIds = new LinkedHashSet<>(16);
    private final Set<Long> conditionIds = new LinkedHashSet<>(16);

    public Set<Long> getDimMemberGroupIds() {
        return dimMemberGroupIds;
    }

    public Set<Long> getConditionIds() {
        return conditionIds;
    }
}
