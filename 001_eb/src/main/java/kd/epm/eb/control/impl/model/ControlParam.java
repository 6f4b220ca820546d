/*
 * Carries what the budget check needs for one document line on one budget-member combination, and
 * computes the available balance from it. Business and budget members sit in two maps, and budget
 * lookups fall back to the business member. A caller sets budgetAmount, usedAmount and, for group
 * control, the group amounts, then calls calc with the merged amends. calc finds the line's amend
 * under getMemberKeyByBudget and the group's amend under getGroupKey. It then sets balance,
 * beyondBudget and beyondWarning, which are read afterwards through the getters and toMap.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 一行单据在一个预算维度组合上的控制参数（由发起控制的单据操作创建）。
 * 业务成员（actual）经维度映射得到预算成员（budget）；预算数与已用数（占用+执行）由创建方从多维库与控制记录读入。
 * calc：本次实际金额（BalanceCheck 合并后的 mergeAmends，按期间累计时取 键+SUM_SUFFIX）与可用余额比较；
 * 按组控制时再用组金额与组余额比较。
 */
public class ControlParam implements IControlParam {

    private String bizId;
    private String refBizId;
    private Long targetSchemeId;
    private BizModel bizModel;
    /**
     * Occupation is the control type until a caller sets another one.
     */
    private ControlTypeEnum controlType = ControlTypeEnum.OCCUPATION;
    private BgControlScheme controlScheme;
    /**
     * Starts as an empty setting with group number 0, so calc skips the group check until a
     * setting with a positive group number is set.
     */
    private BgControlSetting setting = new BgControlSetting();
    private List<BgControlSetting> actParentGroupSetting = new ArrayList<>(2);
    private final Map<String, Member> budgetMembers = new LinkedHashMap<>(16);
    private final Map<String, Member> actualMembers = new LinkedHashMap<>(16);
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * Stays null until setAmend is called; unlike amount, it is not turned into zero.
     */
    private BigDecimal amend;
    private boolean adjustCheckFlag;
    private boolean adjustCheckTotalFlag;
    private BigDecimal adjustCheckAmend = BigDecimal.ZERO;
    private boolean beyondBudget;
    private boolean beyondWarning;
    /**
     * calcHasPeriods reads index 1 of each inner list as a period number and ignores lists shorter
     * than two.
     */
    private List<List<String>> bgPeriod = new ArrayList<>(4);
    private boolean addup;
    /**
     * calcHasPeriods replaces this set rather than clearing it.
     */
    private Set<String> hasActualPeriods = new LinkedHashSet<>(4);
    private boolean writeOffs;
    private boolean onlyCheck;
    private boolean queryBudget;
    private boolean occupation;
    private String bgMemberJson;
    private Map<String, Object> propValueMap = new HashMap<>(8);
    private boolean needLog;

    /**
     * 预算数、已用数（占用+执行）
     */
    private BigDecimal budgetAmount = BigDecimal.ZERO;
    private BigDecimal usedAmount = BigDecimal.ZERO;
    /**
     * 组的预算数、已用数
     */
    private BigDecimal groupBudgetAmount;
    /**
     * groupBudgetAmount has no default and, while null, turns off the group check in calc; a null
     * groupUsedAmount counts as zero there.
     */
    private BigDecimal groupUsedAmount = BigDecimal.ZERO;
    /**
     * 计算后的可用余额
     */
    private BigDecimal balance;

    // ------------------------------------------------------------ 成员

    public void setMember(boolean isBudget, Member member) {
        // Members without a dimension are dropped, since the dimension number is the map key.
        if (member != null && member.getDimension() != null) {
            (isBudget ? budgetMembers : actualMembers).put(member.getDimension().getNumber(), member);
        }
    }

    /**
     * Unlike the other overload, this one also stores null members under the given dimension
     * number.
     */
    public void setMember(boolean isBudget, String dimNumber, Member member) {
        (isBudget ? budgetMembers : actualMembers).put(dimNumber, member);
    }

    @Override
    public Member getMember(boolean isBudget, String dimNumber) {
        Member m = (isBudget ? budgetMembers : actualMembers).get(dimNumber);
        // Budget lookups fall back to the business member, so a dimension with no mapped member
        // uses the business member on the budget side; business lookups do not fall back.
        if (m == null && isBudget) {
            m = actualMembers.get(dimNumber);
        }
        return m;
    }

    @Override
    public Member getBudgetMember(String dimNumber) {
        return getMember(true, dimNumber);
    }

    private String periodDim() {
        // Same choice as in BudgetBalance: Period when bizModel.isEBByModel() is true, and
        // BudgetPeriod otherwise or without a model.
        return bizModel != null && bizModel.isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber();
    }

    @Override
    public Member getPeriod(boolean isBudget) {
        return getMember(isBudget, periodDim());
    }

    @Override
    public Member getYear(boolean isBudget) {
        return getMember(isBudget, "Year");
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
    public Member getChangeType(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.ChangeType.getNumber());
    }

    private List<Dimension> dims() {
        // Without a model, the keys built below cover no dimensions.
        return bizModel == null ? new ArrayList<>(0) : bizModel.getDimensions();
    }

    @Override
    public String getMemberKey(boolean isBudget, List<Dimension> dims) {
        return BgControlUtils.getMemberKey(this, isBudget, false, false, dims);
    }

    @Override
    public String getMemberKey(boolean isBudget, boolean ignorePeriod, List<Dimension> dims) {
        return BgControlUtils.getMemberKey(this, isBudget, false, ignorePeriod, dims);
    }

    @Override
    public String getMemberKeyByBudget() {
        // calc uses this key to find the line's amount in mergeAmends, so that map's keys have to
        // be built the same way.
        return BgControlUtils.getMemberKey(this, true, false, false, dims());
    }

    @Override
    public String getBudgetMemberKey(List<Dimension> dims) {
        return BgControlUtils.getMemberKey(this, true, false, false, dims);
    }

    @Override
    public String getAcMemberKey() {
        return BgControlUtils.getMemberKey(this, false, false, false, dims());
    }

    @Override
    public String getGroupKey(IControlParam param, Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims, String period) {
        // Takes the setting from the given param, not from this object.
        return getGroupKey(param.getSetting(), param, oboMemberNumberMap, oboDims, period);
    }

    /**
     * 组键：G组号|维度_成员...|期间。按维度控制的维度取预算成员（不在指定成员中时为 *），期间为空时取当期
     */
    @Override
    public String getGroupKey(BgControlSetting setting, IControlParam param, Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims,
                              String period) {
        // Example: group 2, controlled dims D1 (member M1) and D2 (allowed only {A1}, member A2),
        // and current period P1 give "G2|D1_M1|D2_*|P1"; a null setting gives group 0.
        StringBuilder sb = new StringBuilder("G").append(setting == null ? 0 : setting.getGroupNo());
        if (oboDims != null && param.getBizModel() != null) {
            for (Long dimId : oboDims) {
                Dimension dim = param.getBizModel().getDimension(dimId);
                // Dimensions the model cannot resolve are left out, and so is the period
                // dimension, because the period is appended once at the end.
                if (dim == null || periodDim().equals(dim.getNumber())) {
                    continue;
                }
                Member m = param.getMember(true, dim.getNumber());
                String number = m == null ? "" : m.getNumber();
                Set<String> allowed = oboMemberNumberMap == null ? null : oboMemberNumberMap.get(dimId);
                // A null or empty allowed set keeps the member number; a missing member gives an
                // empty number, which a non-empty set then turns into *.
                if (allowed != null && !allowed.isEmpty() && !allowed.contains(number)) {
                    number = "*";
                }
                sb.append('|').append(dim.getNumber()).append('_').append(number);
            }
        }
        Member p = param.getPeriod(true);
        // An explicit period overrides param's budget period; with neither, the key ends in an
        // empty part.
        sb.append('|').append(period != null ? period : (p == null ? "" : p.getNumber()));
        return sb.toString();
    }

    @Override
    public boolean getGroupKeyHasUserDimFlag() {
        if (setting == null || setting.getOboDimIds() == null || bizModel == null) {
            return false;
        }
        for (Long dimId : setting.getOboDimIds()) {
            Dimension dim = bizModel.getDimension(dimId);
            // Returns true as soon as one controlled dimension is not known to SysDimensionEnum;
            // without a setting, a dimension list or a model, it returns false.
            if (dim != null && SysDimensionEnum.getEnumByNumber(dim.getNumber()) == null) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------ 计算

    @Override
    public void calc(Map<String, BigDecimal> mergeAmends, Map<String, BigDecimal> groupAmends, Map<Long, Set<String>> oboMemberNumberMap,
                     List<Long> oboDims, Set<String> hasOccMemberKeys) {
        // Null budget or used amounts count as zero.
        BigDecimal used = usedAmount == null ? BigDecimal.ZERO : usedAmount;
        BigDecimal budget = budgetAmount == null ? BigDecimal.ZERO : budgetAmount;
        // With no merged amends, the balance is budget minus used, beyondBudget is cleared, and
        // beyondWarning keeps its previous value.
        if (mergeAmends == null) {
            balance = budget.subtract(used);
            beyondBudget = false;
            return;
        }
        String key = getMemberKeyByBudget();
        // When addup is on and a cumulative entry exists under key + SUM_SUFFIX, it replaces the
        // plain entry; a key missing from the map counts as zero.
        BigDecimal thisAmend = addup && mergeAmends.containsKey(key + BalanceCheckUtils.SUM_SUFFIX)
                ? mergeAmends.get(key + BalanceCheckUtils.SUM_SUFFIX) : mergeAmends.getOrDefault(key, BigDecimal.ZERO);
        // Example: a budget of 1000, used 700 and an amend of 400 give a balance of -100, and
        // since the amend is positive the line is over budget.
        balance = budget.subtract(used).subtract(thisAmend);
        // A line with no positive amend still counts as changed when its key is in
        // hasOccMemberKeys; otherwise a negative balance alone does not mark it over budget.
        boolean changed = thisAmend.signum() > 0 || (hasOccMemberKeys != null && hasOccMemberKeys.contains(key));
        boolean beyond = changed && balance.signum() < 0;
        // The group check runs only with a group number above zero and both groupAmends and
        // groupBudgetAmount present; it can set beyond but cannot clear it.
        if (setting != null && setting.getGroupNo() > 0 && groupAmends != null && groupBudgetAmount != null) {
            String groupKey = getGroupKey(this, oboMemberNumberMap, oboDims, null);
            // Same lookup rule as for the line amend, using the group key.
            BigDecimal groupAmend = addup && groupAmends.containsKey(groupKey + BalanceCheckUtils.SUM_SUFFIX)
                    ? groupAmends.get(groupKey + BalanceCheckUtils.SUM_SUFFIX) : groupAmends.getOrDefault(groupKey, BigDecimal.ZERO);
            BigDecimal groupBalance = groupBudgetAmount.subtract(groupUsedAmount == null ? BigDecimal.ZERO : groupUsedAmount).subtract(groupAmend);
            // The group counts as over only when its own amend is positive and its balance falls
            // below zero.
            beyond = beyond || (groupAmend.signum() > 0 && groupBalance.signum() < 0);
        }
        beyondBudget = beyond;
        BigDecimal rate = setting == null ? null : setting.getWarningRate();
        // The warning needs a rate and a positive budget; otherwise beyondWarning keeps its
        // previous value.
        if (rate != null && budget.signum() > 0) {
            // Example: a budget of 1000, used 700, an amend of 200 and a rate of 80 give 90.0000,
            // which is at least 80, so the warning is set; with an amend of 400 the line is
            // already over budget and the warning stays false.
            BigDecimal usedRate = used.add(thisAmend).multiply(BigDecimal.valueOf(100)).divide(budget, 4, RoundingMode.HALF_UP);
            beyondWarning = !beyond && usedRate.compareTo(rate) >= 0;
        }
    }

    /**
     * 有实际数据的期间：期间范围内不晚于当期的期间
     */
    @Override
    public void calcHasPeriods() {
        hasActualPeriods = new LinkedHashSet<>(8);
        Member current = getPeriod(true);
        String cur = current == null ? null : current.getNumber();
        for (List<String> p : bgPeriod) {
            // Period numbers are compared with String.compareTo; with no current period, every
            // listed period is kept. Example: entries ending in M01 and M03 with current period
            // M02 give {M01, M02}.
            if (p.size() > 1 && (cur == null || p.get(1).compareTo(cur) <= 0)) {
                hasActualPeriods.add(p.get(1));
            }
        }
        // The current period is added even when bgPeriod does not contain it.
        if (cur != null) {
            hasActualPeriods.add(cur);
        }
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(16);
        map.put("bizId", bizId);
        map.put("refBizId", refBizId);
        map.put("controlType", controlType == null ? null : controlType.getNumber());
        map.put("amount", amount);
        map.put("amend", amend);
        map.put("budget", budgetAmount);
        map.put("used", usedAmount);
        map.put("balance", balance);
        map.put("beyondBudget", beyondBudget);
        map.put("beyondWarning", beyondWarning);
        // Both keys are computed at call time from the members set so far.
        map.put("budgetKey", getMemberKeyByBudget());
        map.put("actualKey", getAcMemberKey());
        map.put("writeOffs", writeOffs);
        map.put("onlyCheck", onlyCheck);
        return map;
    }

    // ------------------------------------------------------------ 属性

    @Override
    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    @Override
    public String getRefBizId() {
        return refBizId;
    }

    public void setRefBizId(String refBizId) {
        this.refBizId = refBizId;
    }

    @Override
    public Long getTargetSchemeId() {
        return targetSchemeId;
    }

    public void setTargetSchemeId(Long targetSchemeId) {
        this.targetSchemeId = targetSchemeId;
    }

    @Override
    public BizModel getBizModel() {
        return bizModel;
    }

    public void setBizModel(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    @Override
    public ControlTypeEnum getControlType() {
        return controlType;
    }

    public void setControlType(ControlTypeEnum controlType) {
        this.controlType = controlType;
    }

    @Override
    public BgControlScheme getControlScheme() {
        return controlScheme;
    }

    public void setControlScheme(BgControlScheme controlScheme) {
        this.controlScheme = controlScheme;
    }

    @Override
    public BgControlSetting getSetting() {
        return setting;
    }

    public void setSetting(BgControlSetting setting) {
        this.setting = setting;
    }

    @Override
    public List<BgControlSetting> getActParentGroupSetting() {
        return actParentGroupSetting;
    }

    public void setActParentGroupSetting(List<BgControlSetting> actParentGroupSetting) {
        // Null becomes an empty list, so the getter does not return null after this setter.
        this.actParentGroupSetting = actParentGroupSetting == null ? new ArrayList<>(0) : actParentGroupSetting;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        // A null amount is stored as zero, so getAmount does not return null.
        this.amount = amount == null ? BigDecimal.ZERO : amount;
    }

    @Override
    public BigDecimal getAmend() {
        return amend;
    }

    @Override
    public void setAmend(BigDecimal amend) {
        this.amend = amend;
    }

    @Override
    public boolean getAdjustCheckFlag() {
        return adjustCheckFlag;
    }

    public void setAdjustCheckFlag(boolean adjustCheckFlag) {
        this.adjustCheckFlag = adjustCheckFlag;
    }

    @Override
    public boolean getAdjustCheckTotalFlag() {
        return adjustCheckTotalFlag;
    }

    public void setAdjustCheckTotalFlag(boolean adjustCheckTotalFlag) {
        this.adjustCheckTotalFlag = adjustCheckTotalFlag;
    }

    @Override
    public BigDecimal getAdjustCheckAmend() {
        return adjustCheckAmend;
    }

    @Override
    public void setAdjustCheckAmend(BigDecimal adjustCheckAmend) {
        this.adjustCheckAmend = adjustCheckAmend == null ? BigDecimal.ZERO : adjustCheckAmend;
    }

    @Override
    public boolean isBeyondBudget() {
        return beyondBudget;
    }

    @Override
    public void setBeyondBudget(boolean beyondBudget) {
        this.beyondBudget = beyondBudget;
    }

    @Override
    public boolean isBeyondWarning() {
        return beyondWarning;
    }

    @Override
    public List<List<String>> getBgPeriod() {
        return bgPeriod;
    }

    public void setBgPeriod(List<List<String>> bgPeriod) {
        // Null becomes an empty list, which calcHasPeriods then loops over without error.
        this.bgPeriod = bgPeriod == null ? new ArrayList<>(0) : bgPeriod;
    }

    @Override
    public boolean isAddup() {
        return addup;
    }

    public void setAddup(boolean addup) {
        this.addup = addup;
    }

    @Override
    public Set<String> getHasActualPeriods() {
        return hasActualPeriods;
    }

    @Override
    public boolean isWriteOffs() {
        return writeOffs;
    }

    public void setWriteOffs(boolean writeOffs) {
        this.writeOffs = writeOffs;
    }

    @Override
    public boolean isOnlyCheck() {
        return onlyCheck;
    }

    public void setOnlyCheck(boolean onlyCheck) {
        this.onlyCheck = onlyCheck;
    }

    @Override
    public boolean isQueryBudget() {
        return queryBudget;
    }

    public void setQueryBudget(boolean queryBudget) {
        this.queryBudget = queryBudget;
    }

    @Override
    public boolean isOccupation() {
        return occupation;
    }

    @Override
    public void setOccupation(boolean occupation) {
        this.occupation = occupation;
    }

    @Override
    public void setBgMemberJson(String json) {
        this.bgMemberJson = json;
    }

    @Override
    public String getBgMemberJson() {
        return bgMemberJson;
    }

    @Override
    public Map<String, Object> getPropValueMap() {
        return propValueMap;
    }

    public void setPropValueMap(Map<String, Object> propValueMap) {
        // Null becomes an empty map, so getPropValueMap does not return null after this setter.
        this.propValueMap = propValueMap == null ? new HashMap<>(0) : propValueMap;
    }

    @Override
    public boolean isNeedLog() {
        return needLog;
    }

    public void setNeedLog(boolean needLog) {
        this.needLog = needLog;
    }

    public BigDecimal getBudgetAmount() {
        return budgetAmount;
    }

    public void setBudgetAmount(BigDecimal budgetAmount) {
        // May be null; calc treats null as zero.
        this.budgetAmount = budgetAmount;
    }

    public BigDecimal getUsedAmount() {
        return usedAmount;
    }

    public void setUsedAmount(BigDecimal usedAmount) {
        this.usedAmount = usedAmount;
    }

    public BigDecimal getGroupBudgetAmount() {
        return groupBudgetAmount;
    }

    public void setGroupBudgetAmount(BigDecimal groupBudgetAmount) {
        // Leaving this null turns off the group check in calc.
        this.groupBudgetAmount = groupBudgetAmount;
    }

    public BigDecimal getGroupUsedAmount() {
        return groupUsedAmount;
    }

    public void setGroupUsedAmount(BigDecimal groupUsedAmount) {
        this.groupUsedAmount = groupUsedAmount;
    }

    /**
     * Null until calc has run.
     */
    public BigDecimal getBalance() {
        return balance;
    }
}
