package kd.epm.eb.business.adjust.service;

import kd.epm.eb.common.adjust.AdjustBill;

/**
 * 调整、调剂单的预算占用
 */
public interface IAdjustBillService {

    /**
     * 把单据的占用数写入 OLAP，或在撤销时冲回
     *
     * @param adjustBill 单据
     * @param submit     true 为提交（写入调整数），false 为撤销（冲回已提交数）
     */
    void saveOccupyData2Olap(AdjustBill adjustBill, boolean submit);
}
