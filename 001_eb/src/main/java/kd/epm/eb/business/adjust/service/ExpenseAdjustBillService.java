/*
 * Expense-budget occupy rule: only negative amounts occupy. On submit the base service writes the
 * negative adjust data, and on withdrawal it writes the reverse of the negative submit value.
 * Parameters come from the expense tree.
 */
package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;

import kd.epm.eb.common.adjust.AdjustBillDetail;

/**
 * 费用预算的调整占用：只有调减（调整数小于 0）的分录在提交时先行占用，撤销时冲回已提交的（负数）提交数
 */
public class ExpenseAdjustBillService extends AbstractAdjustBillService {

    private static class InnerClass {
        private static final ExpenseAdjustBillService instance = new ExpenseAdjustBillService();
    }

    public static ExpenseAdjustBillService getInstance() {
        return InnerClass.instance;
    }

    private ExpenseAdjustBillService() {
    }

    @Override
    protected boolean needOccupy(AdjustBillDetail detail, boolean submit) {
        // Example: adjust data -200 occupies on submit, while +200 is skipped. On withdrawal a
        // submit value of -200 qualifies, and the base service negates it to +200.
        if (submit) {
            return detail.getAdjustData() != null && detail.getAdjustData().compareTo(BigDecimal.ZERO) < 0;
        }
        return detail.getSubmitValue() != null && detail.getSubmitValue().compareTo(BigDecimal.ZERO) < 0;
    }

    @Override
    protected boolean isExpenseBudget() {
        return true;
    }
}
