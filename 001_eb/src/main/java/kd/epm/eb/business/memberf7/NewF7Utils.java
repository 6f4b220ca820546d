/*
 * Helper for the member F7 selector. When root members may not be chosen, it adds a filter that
 * excludes first-level members to the caller's filter list.
 */
package kd.epm.eb.business.memberf7;

import java.util.List;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * 新成员 F7 的公共方法
 */
public class NewF7Utils {

    private NewF7Utils() {
    }

    /**
     * 不可选根成员时，加上排除根（第一级）成员的条件；预算期间另看是否可选根
     */
    public static void cantSelectRoot(List<QFilter> filters, MemberF7Parameter f7Parameter) {
        if (filters == null || f7Parameter == null) {
            return;
        }
        boolean canSelect = f7Parameter.isCanSelectRoot();
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(f7Parameter.getDimensionNumber())) {
            // For the budget period dimension both flags must allow it: canSelectRoot true with
            // the budget-period flag false still excludes the root.
            canSelect = canSelect && f7Parameter.isCanSelectBudgetPeriodRoot();
        }
        if (canSelect) {
            return;
        }
        // Any existing level filter using large_than, whatever its value, stops a second level
        // bound from being added.
        for (QFilter filter : filters) {
            if (filter != null && "level".equals(filter.getProperty()) && QCP.large_than.equals(filter.getCP())) {
                return;
            }
        }
        // Changes the caller's list in place; level > 1 leaves out the first level.
        filters.add(new QFilter("level", QCP.large_than, 1));
    }
}
