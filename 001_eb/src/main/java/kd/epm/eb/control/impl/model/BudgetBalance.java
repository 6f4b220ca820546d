/*
 * Holds the balance for one combination of budget members: the members keyed by dimension number,
 * the budget, occupied and executed amounts, and the list of user-defined dimensions to query.
 * setMember fills both the member map and that list. The period getter picks the period dimension
 * from the business model. getMemberKey and toMap flatten the state into a key string and a map.
 * All amounts start at zero.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 一个预算维度组合上的余额（预警、余额查询使用）：预算成员、预算数、占用数、执行数
 */
public class BudgetBalance implements IBudgetBalance {

    private BizModel bizModel;
    /**
     * Insertion order is kept, so toMap lists dimensions in the order setMember first saw them.
     */
    private final Map<String, Member> members = new LinkedHashMap<>(16);
    private final List<String> userDefDims = new ArrayList<>(4);
    private BigDecimal budgetAmount = BigDecimal.ZERO;
    private BigDecimal occupationAmount = BigDecimal.ZERO;
    private BigDecimal executeAmount = BigDecimal.ZERO;

    public BudgetBalance(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    public void setMember(String dimNumber, Member member) {
        members.put(dimNumber, member);
        // A dimension counts as user-defined when SysDimensionEnum does not know its number and it
        // is not Year; each one is listed once, in first-seen order, so setting a member again
        // adds nothing.
        if (SysDimensionEnum.getEnumByNumber(dimNumber) == null && !"Year".equals(dimNumber) && !userDefDims.contains(dimNumber)) {
            userDefDims.add(dimNumber);
        }
    }

    @Override
    public Member getMember(boolean isBudget, String dimNumber) {
        // Only one member is stored per dimension, so the isBudget flag does not change the result
        // here.
        return members.get(dimNumber);
    }

    @Override
    public Member getPeriod(boolean isBudget) {
        // Uses Period when bizModel.isEBByModel() is true, and BudgetPeriod otherwise, including
        // when there is no model.
        return getMember(isBudget, bizModel != null && bizModel.isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber());
    }

    @Override
    public Member getOrgUnit(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Entity.getNumber());
    }

    @Override
    public Member getAccount(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Account.getNumber());
    }

    @Override
    public Member getVersion(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Version.getNumber());
    }

    @Override
    public Member getCurrency(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Currency.getNumber());
    }

    @Override
    public Member getChangeType(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.ChangeType.getNumber());
    }

    @Override
    public Member getMetric(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Metric.getNumber());
    }

    @Override
    public Member getAuditTrail(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.AuditTrail.getNumber());
    }

    @Override
    public List<String> getQueryUserDefDims() {
        return userDefDims;
    }

    @Override
    public String getMemberKey(boolean isBudget, boolean ignorePeriod, List<Dimension> dims) {
        StringBuilder sb = new StringBuilder();
        // Builds number_member pairs joined by commas in the order of dims; for example, dims D1
        // and D2 with only D1 set to M1 give "D1_M1,D2_", so a dimension without a member keeps
        // its slot with an empty member number.
        for (Dimension dim : dims) {
            String n = dim.getNumber();
            // With ignorePeriod, both period dimensions are skipped, whichever one the model uses.
            if (ignorePeriod && (SysDimensionEnum.Period.getNumber().equals(n) || SysDimensionEnum.BudgetPeriod.getNumber().equals(n))) {
                continue;
            }
            Member m = members.get(n);
            sb.append(sb.length() == 0 ? "" : ",").append(n).append('_').append(m == null ? "" : m.getNumber());
        }
        return sb.toString();
    }

    @Override
    public BizModel getBizModel() {
        return bizModel;
    }

    @Override
    public BigDecimal getBudgetAmount() {
        return budgetAmount;
    }

    public void setBudgetAmount(BigDecimal budgetAmount) {
        this.budgetAmount = budgetAmount;
    }

    @Override
    public BigDecimal getOccupationAmount() {
        return occupationAmount;
    }

    public void setOccupationAmount(BigDecimal occupationAmount) {
        this.occupationAmount = occupationAmount;
    }

    @Override
    public BigDecimal getExecuteAmount() {
        return executeAmount;
    }

    public void setExecuteAmount(BigDecimal executeAmount) {
        this.executeAmount = executeAmount;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(16);
        // Members are written as their numbers, and the three amounts follow them under fixed
        // keys.
        members.forEach((dim, m) -> map.put(dim, m == null ? null : m.getNumber()));
        map.put("budget", budgetAmount);
        map.put("occupation", occupationAmount);
        map.put("execute", executeAmount);
        return map;
    }
}
