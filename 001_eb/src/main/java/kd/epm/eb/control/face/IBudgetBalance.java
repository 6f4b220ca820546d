/*
 * Describes the read side of a budget balance for one dimension combination. Calculator reads the
 * period, the Year member, the model and the three amounts from it, and treats a null amount as
 * zero.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * 一个预算维度组合上的预算余额：成员、预算数、占用、执行
 */
public interface IBudgetBalance {

    /**
     * Calculator passes true here, and also to getMember for the Year dimension.
     */
    Member getPeriod(boolean isBudget);

    Member getOrgUnit(boolean isBudget);

    Member getAccount(boolean isBudget);

    Member getVersion(boolean isBudget);

    Member getCurrency(boolean isBudget);

    Member getChangeType(boolean isBudget);

    Member getMetric(boolean isBudget);

    Member getAuditTrail(boolean isBudget);

    Member getMember(boolean isBudget, String dimNumber);

    /**
     * 查询用到的自定义维度编码
     */
    List<String> getQueryUserDefDims();

    String getMemberKey(boolean isBudget, boolean ignorePeriod, List<Dimension> dims);

    BizModel getBizModel();

    /**
     * 预算数
     */
    BigDecimal getBudgetAmount();

    /**
     * 预占数
     */
    BigDecimal getOccupationAmount();

    /**
     * 执行数
     */
    BigDecimal getExecuteAmount();

    Map<String, Object> toMap();
}
