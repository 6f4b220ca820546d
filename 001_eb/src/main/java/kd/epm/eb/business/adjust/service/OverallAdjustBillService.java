/*
 * Singleton strategy for overall-budget adjust bills: it answers, for each bill detail, whether
 * that detail takes part in occupation, and it reports that it is not the expense-budget variant.
 */
package kd.epm.eb.business.adjust.service;

import kd.epm.eb.common.adjust.AdjustBillDetail;

/**
 * 全面预算的调整占用：所有分录在提交时按调整数占用，撤销时冲回已提交的数
 */
public class OverallAdjustBillService extends AbstractAdjustBillService {

    private static class InnerClass {
        private static final OverallAdjustBillService instance = new OverallAdjustBillService();
    }

    public static OverallAdjustBillService getInstance() {
        return InnerClass.instance;
    }

    private OverallAdjustBillService() {
    }

    @Override
    protected boolean needOccupy(AdjustBillDetail detail, boolean submit) {
        // On submit, a detail occupies only when it has adjust data. On withdrawal, only a detail
        // with a recorded submit value is reversed. A null value on the relevant side skips the
        // detail.
        return submit ? detail.getAdjustData() != null : detail.getSubmitValue() != null;
    }

    @Override
    protected boolean isExpenseBudget() {
        return false;
    }
}
