/*
 * Records which members of one dimension a resource refers to, so that references can be stored
 * and checked. The constructors chain: the single-id forms wrap the id into a one-element list, or
 * an empty list for null, and pass it to the collection form, which copies the ids into the set.
 * The forms taking a MemberTypeEnum then overwrite the MEMBER default, turning null into MEMBER.
 * getMemberId returns the first id in insertion order, and toString prints the main fields for
 * logs.
 */
package kd.epm.eb.common.dao.memberQuote;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 成员引用：某个资源（规则、模板、指标……）引用了哪些成员（或属性、属性值等）。
 * 由 MemberQuoteService 保存，删除成员前据此检查引用。
 */
public class MemberQuoteDao implements Serializable {

    private static final long serialVersionUID = -2877014611375301745L;

    private Long modelId;
    /** 业务模型/控制范围/数据集等引用所在的范围id */
    private Long bizCtrlRangeId;
    private Long dimensionId;
    /**
     * LinkedHashSet keeps first-added order, which getMemberId relies on, and drops repeated ids.
     */
    private Set<Long> memberIds = new LinkedHashSet<>(4);
    /**
     * Defaults to MEMBER; setMemberType can still store null, unlike the constructors.
     */
    private MemberTypeEnum memberType = MemberTypeEnum.MEMBER;
    private MemberQuoteResourceEnum resourceType;
    private Long resourceId;

    public MemberQuoteDao() {
    }

    public MemberQuoteDao(Long modelId, Long bizCtrlRangeId, Long dimensionId, Collection<Long> memberIds,
            MemberQuoteResourceEnum resourceType, Long resourceId) {
        this.modelId = modelId;
        this.bizCtrlRangeId = bizCtrlRangeId;
        this.dimensionId = dimensionId;
        // The ids are copied into this object's own set, so later changes to the caller's
        // collection do not reach it; a null collection leaves the set empty.
        if (memberIds != null) {
            this.memberIds.addAll(memberIds);
        }
        this.resourceType = resourceType;
        this.resourceId = resourceId;
    }

    public MemberQuoteDao(Long modelId, Long bizCtrlRangeId, Long dimensionId, Collection<Long> memberIds,
            MemberTypeEnum memberType, MemberQuoteResourceEnum resourceType, Long resourceId) {
        this(modelId, bizCtrlRangeId, dimensionId, memberIds, resourceType, resourceId);
        // Runs after the chained constructor so the given type replaces the MEMBER default; null
        // keeps MEMBER.
        this.memberType = memberType == null ? MemberTypeEnum.MEMBER : memberType;
    }

    public MemberQuoteDao(Long modelId, Long bizCtrlRangeId, Long dimensionId, Long memberId,
            MemberQuoteResourceEnum resourceType, Long resourceId) {
        // Passes MEMBER, so a single-id reference without a type counts as a plain member.
        this(modelId, bizCtrlRangeId, dimensionId, memberId, MemberTypeEnum.MEMBER, resourceType, resourceId);
    }

    public MemberQuoteDao(Long modelId, Long bizCtrlRangeId, Long dimensionId, Long memberId,
            MemberTypeEnum memberType, MemberQuoteResourceEnum resourceType, Long resourceId) {
        // A null id becomes an empty list, so the reference holds no members rather than a null
        // entry; memberId 5 gives memberIds [5].
        this(modelId, bizCtrlRangeId, dimensionId,
                memberId == null ? Collections.<Long>emptyList() : Collections.singletonList(memberId),
                resourceType, resourceId);
        this.memberType = memberType == null ? MemberTypeEnum.MEMBER : memberType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(Set<Long> memberIds) {
        // Unlike the constructor, the setter keeps the given set itself; null becomes an empty
        // set, so getMemberIds never returns null.
        this.memberIds = memberIds == null ? new LinkedHashSet<>(0) : memberIds;
    }

    /** 第一个被引用的成员id */
    public Long getMemberId() {
        // With ids added as 7 then 3 this returns 7; an empty set gives null.
        return memberIds.isEmpty() ? null : memberIds.iterator().next();
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberTypeEnum memberType) {
        this.memberType = memberType;
    }

    public MemberQuoteResourceEnum getResourceType() {
        return resourceType;
    }

    public void setResourceType(MemberQuoteResourceEnum resourceType) {
        this.resourceType = resourceType;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        // bizCtrlRangeId is left out of this text.
        return "MemberQuoteDao[model=" + modelId + ", dim=" + dimensionId + ", members=" + memberIds + ", type="
                + memberType + ", resource=" + resourceType + ":" + resourceId + "]";
    }
}
