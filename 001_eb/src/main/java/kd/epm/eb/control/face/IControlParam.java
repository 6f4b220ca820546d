/*
 * Describes one control parameter that is both read and updated during a control run. Besides
 * members and keys, it holds mutable results: the amend amount, the adjust-check amend, the
 * beyond-budget flag, the occupation flag and the member JSON. It extends IControlAmount and
 * redeclares getBizModel and getAmount with the same signatures.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * 一行单据在一个预算维度组合上的控制参数：业务成员与预算成员（经维度映射）、申请金额、
 * 控制设置与计算结果。isBudget=true 取预算维度成员，否则取业务（实际）成员。
 */
public interface IControlParam extends IControlAmount {

    String getBizId();

    String getRefBizId();

    Long getTargetSchemeId();

    BizModel getBizModel();

    ControlTypeEnum getControlType();

    BgControlScheme getControlScheme();

    BgControlSetting getSetting();

    /**
     * 实际父组的控制设置（含自身组）
     */
    List<BgControlSetting> getActParentGroupSetting();

    Member getMember(boolean isBudget, String dimNumber);

    Member getPeriod(boolean isBudget);

    Member getYear(boolean isBudget);

    Member getOrgUnit(boolean isBudget);

    Member getAccount(boolean isBudget);

    Member getVersion(boolean isBudget);

    Member getChangeType(boolean isBudget);

    String getMemberKey(boolean isBudget, List<Dimension> dims);

    String getMemberKey(boolean isBudget, boolean ignorePeriod, List<Dimension> dims);

    /**
     * 预算维度成员键
     */
    String getMemberKeyByBudget();

    /**
     * 业务（实际）成员键
     */
    String getAcMemberKey();

    String getGroupKey(IControlParam param, Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims, String period);

    String getGroupKey(BgControlSetting setting, IControlParam param, Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims, String period);

    /**
     * 组键是否含自定义维度
     */
    boolean getGroupKeyHasUserDimFlag();

    BigDecimal getAmount();

    /**
     * 实际参与余额计算的金额（扣除核销后）
     */
    BigDecimal getAmend();

    /**
     * The amend has a setter, so it is state the parameter holds and that callers may overwrite.
     */
    void setAmend(BigDecimal amend);

    boolean getAdjustCheckFlag();

    boolean getAdjustCheckTotalFlag();

    BigDecimal getAdjustCheckAmend();

    /**
     * The adjust-check amend has its own setter, kept separate from setAmend.
     */
    void setAdjustCheckAmend(BigDecimal amend);

    /**
     * 计算余额并判断是否超预算
     */
    void calc(Map<String, BigDecimal> mergeAmends, Map<String, BigDecimal> groupAmends, Map<Long, Set<String>> oboMemberNumberMap,
              List<Long> oboDims, Set<String> hasOccMemberKeys);

    boolean isBeyondBudget();

    /**
     * The beyond-budget flag can be set from outside as well as decided by calc.
     */
    void setBeyondBudget(boolean beyondBudget);

    boolean isBeyondWarning();

    /**
     * 期间范围：每项为 [年度, 期间]
     */
    List<List<String>> getBgPeriod();

    /**
     * 是否按期间范围累计控制
     */
    boolean isAddup();

    void calcHasPeriods();

    /**
     * 有实际数据的期间
     */
    Set<String> getHasActualPeriods();

    boolean isWriteOffs();

    boolean isOnlyCheck();

    boolean isQueryBudget();

    boolean isOccupation();

    /**
     * Unlike the control type, occupation has a setter, so it can change after the parameter is
     * built.
     */
    void setOccupation(boolean occupation);

    /**
     * The member JSON is held as text and is set and read as a pair; AbstractBgControlRecord has a
     * property of the same name.
     */
    void setBgMemberJson(String json);

    String getBgMemberJson();

    /**
     * 单据行的其它取值（sourceid、sourceamount...）
     */
    Map<String, Object> getPropValueMap();

    boolean isNeedLog();

    Map<String, Object> toMap();
}
