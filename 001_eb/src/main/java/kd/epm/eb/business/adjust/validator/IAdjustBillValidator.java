package kd.epm.eb.business.adjust.validator;

import java.util.List;
import java.util.Set;

import kd.epm.eb.common.adjust.AdjustBill;

/**
 * 调整、调剂单校验：不通过时把单据编号加入 errorBillNos，把信息加入 errorInfos，并返回 false
 */
public interface IAdjustBillValidator {

    /**
     * 单据内维度组合是否重复
     */
    boolean validateRowDimSame(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos,
                               boolean allowSameDims);

    /**
     * 维度成员规则：成员存在、为明细、科目属于数据集，审计轨迹成员存在
     */
    boolean validateDimRule(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos, String auditTrail);

    /**
     * 与在途（已提交、审核中）单据的维度组合是否重复
     */
    boolean validateOnOrderBill(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos,
                                Set<Long> selectBillIds, boolean allowOnOrderBill);
}
