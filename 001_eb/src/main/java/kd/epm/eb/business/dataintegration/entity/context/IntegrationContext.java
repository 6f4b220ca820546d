/*
 * Holds run-wide integration state: the execute condition, two lists of AbstractDataIntegration
 * created empty, member filters per dimension strategy, and the total data count.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.common.cache.impl.Member;
import lombok.Getter;
import lombok.Setter;

@Getter
public class IntegrationContext {
    @Setter
    private ExecuteCondition executeCondition;
    /**
     * These lists have no setters, so callers add to them in place.
     */
    private List<AbstractDataIntegration> iscSysIntegrations = new ArrayList<>(16);
    private List<AbstractDataIntegration> fiSysIntegrations = new ArrayList<>(16);
    /**
     * 集合维度策略成员
     */
    @Setter
    private Map<String, List<Member>> memberFilters;
    /**
     * 数据总量
     */
    @Setter
    private int totalDataCount;

    /**
     * Delegates to the execute condition, so setExecuteCondition must be called first or this
     * throws NullPointerException.
     */
    public List<DataIntegrationQuery> getFilters(){
        return getExecuteCondition().getFilters();
    }

    public int getTotalDataCount() {
        return this.totalDataCount;
    }

    public void setTotalDataCount(int tc) {
        this.totalDataCount = tc;
    }

}
