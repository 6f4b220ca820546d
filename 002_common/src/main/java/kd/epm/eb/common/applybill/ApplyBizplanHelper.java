/*
 * Builds a TemplateBizPlan for a template id from the column list's business table configs. Each
 * config becomes one BizPlan that carries its tab key, tab name and the set of its column keys.
 * The plan receives its list before the configs are read, so it is returned with a non-null list
 * even when there are no configs.
 */
package kd.epm.eb.common.applybill;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;

public class ApplyBizplanHelper {
    public static TemplateBizPlan getTemplateBizPlan(Long templateid, ColumnList columnList) {
        TemplateBizPlan plan = new TemplateBizPlan();
        plan.setTemplateId(templateid);
        List<TemplateBizPlan.BizPlan>  bizPlans = new ArrayList<>(16);
        plan.setBizPlans(bizPlans);

        List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
        // A null or empty config list returns the plan with an empty, non-null bizPlans list.
        if(bizTableConfigList == null || bizTableConfigList.isEmpty()){
            return plan;
        }
        for (BizTableConfig bizTableConfig : bizTableConfigList) {
            String tabKey = bizTableConfig.getTabKey();
            String tabName = bizTableConfig.getTabName();
            TemplateBizPlan.BizPlan bizPlan = new TemplateBizPlan.BizPlan();
            bizPlan.setTabkey(tabKey);
            bizPlan.setTabName(tabName);
            // Collecting to a set merges duplicate column keys and drops their order.
            // getColumnKeys must not return null here, or the stream call throws.
            bizPlan.setFields(bizTableConfig.getColumnKeys().stream().collect(Collectors.toSet()));
            bizPlans.add(bizPlan);
        }
        return plan;
    }
}
