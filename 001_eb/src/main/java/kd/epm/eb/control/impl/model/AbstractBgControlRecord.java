/*
 * Holds the data of a budget control record: the bill and operation ids, the business model,
 * members keyed by dimension number, the amount and the occupation details. BgControlUtils builds
 * member keys from this object and the model's dimensions, which requires the concrete object to
 * be a BgControlRecord.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 预算控制记录的数据部分：单据、业务模型、预算维度成员、金额与占用信息
 */
public abstract class AbstractBgControlRecord implements IControlAmount, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String bizId;
    private String refBizId;
    private String entityNumber;
    private String operation;
    private BizModel bizModel;
    /**
     * Keyed by dimension number in insertion order, with at most one member per dimension; a later
     * set replaces the earlier one.
     */
    private Map<String, Member> members = new LinkedHashMap<>(16);
    /**
     * Starts at zero, and setAmount turns null into zero, so getAmount never returns null.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private String occType;
    private Member occPeriod;
    private boolean isDel;
    private boolean onlyCheck;
    private Member reqOrgUnit;
    private Member reqAccount;
    private String requestId;
    private String bgMemberJson;
    private Date createDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getRefBizId() {
        return refBizId;
    }

    public void setRefBizId(String refBizId) {
        this.refBizId = refBizId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    public BizModel getBizModel() {
        return bizModel;
    }

    public void setBizModel(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    public Map<String, Member> getMembers() {
        return members;
    }

    /**
     * 按成员的维度设置成员
     */
    public void setMember(Member member) {
        // A null member, or one without a dimension, is ignored without an error.
        if (member != null && member.getDimension() != null) {
            members.put(member.getDimension().getNumber(), member);
        }
    }

    /**
     * Unlike the one-argument form, this stores any key and even a null member, for which
     * getMemberNumber then returns null.
     */
    public void setMember(String dimNumber, Member member) {
        members.put(dimNumber, member);
    }

    public Member getMember(String dimNumber) {
        return members.get(dimNumber);
    }

    @Override
    public Member getBudgetMember(String dimNumber) {
        // A record keeps only budget-side members, so the budget lookup is the plain member
        // lookup.
        return getMember(dimNumber);
    }

    public String getMemberNumber(String dimNumber) {
        Member member = members.get(dimNumber);
        return member == null ? null : member.getNumber();
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount == null ? BigDecimal.ZERO : amount;
    }

    public String getOccType() {
        return occType;
    }

    public void setOccType(String occType) {
        this.occType = occType;
    }

    public Member getOccPeriod() {
        return occPeriod;
    }

    public void setOccPeriod(Member occPeriod) {
        this.occPeriod = occPeriod;
    }

    /**
     * Null when no occupation period has been set.
     */
    public String getOccPeriodNumber() {
        return occPeriod == null ? null : occPeriod.getNumber();
    }

    public boolean isDel() {
        return isDel;
    }

    public void setIsDel(boolean isDel) {
        this.isDel = isDel;
    }

    public boolean isOnlyCheck() {
        return onlyCheck;
    }

    public void setOnlyCheck(boolean onlyCheck) {
        this.onlyCheck = onlyCheck;
    }

    /**
     * The getter names end in Occ while the setters do not; both pairs read and write reqOrgUnit
     * and reqAccount.
     */
    public Member getReqOrgUnitOcc() {
        return reqOrgUnit;
    }

    public void setReqOrgUnit(Member reqOrgUnit) {
        this.reqOrgUnit = reqOrgUnit;
    }

    public Member getReqAccountOcc() {
        return reqAccount;
    }

    public void setReqAccount(Member reqAccount) {
        this.reqAccount = reqAccount;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getBgMemberJson() {
        return bgMemberJson;
    }

    public void setBgMemberJson(String bgMemberJson) {
        this.bgMemberJson = bgMemberJson;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    protected List<Dimension> dims() {
        // Without a model the dimension list is empty, so the key methods that use dims() build
        // keys over no dimensions.
        return bizModel == null ? java.util.Collections.<Dimension>emptyList() : bizModel.getDimensions();
    }

    /**
     * 成员键（含变动类型）
     *
     * @param ignorePeriod 是否不含期间
     */
    public String getMemberKey(boolean ignorePeriod) {
        // The second flag passed to BgControlUtils.getMemberKey is false here, so the change type
        // is kept, and ignorePeriod goes in the third position; for example, getMemberKey() passes
        // false, false.
        return BgControlUtils.getMemberKey((BgControlRecord) this, false, ignorePeriod, dims());
    }

    public String getMemberKey() {
        return getMemberKey(false);
    }

    /**
     * 不含变动类型的成员键
     */
    public String getMemberKeyByIgnChangeType() {
        // The same call with the change-type flag set and the period kept.
        return BgControlUtils.getMemberKey((BgControlRecord) this, true, false, dims());
    }

    @Override
    public String getBudgetMemberKey(List<Dimension> dims) {
        // Uses the caller's dimension list instead of the model's, and keeps both the change type
        // and the period.
        return BgControlUtils.getMemberKey((BgControlRecord) this, false, false, dims);
    }
}
