/*
 * Gives the amount, the model and the budget-side members. AbstractBgControlRecord implements
 * these by reading its own fields, and IControlParam extends this interface.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.List;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * 参与余额计算的金额：控制参数与控制记录共有的部分
 */
public interface IControlAmount {

    /**
     * AbstractBgControlRecord never returns null here, because its setter turns null into zero.
     */
    BigDecimal getAmount();

    BizModel getBizModel();

    /**
     * 预算维度上的成员（控制记录只有预算维度成员）
     */
    Member getBudgetMember(String dimNumber);

    /**
     * 预算维度成员键
     */
    String getBudgetMemberKey(List<Dimension> dims);
}
