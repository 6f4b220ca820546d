/*
 * Immutable condition for member-reference checks, read by MemberQuote.queryQuotes: a model, an
 * optional business model and dimension, the ids to test and their member type.
 */
package kd.epm.eb.business.quote;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 引用检查条件：体系、业务模型（0 为不限）、维度（0 为不限）下，一组成员（或变量、指标等）的id
 */
public class CheckQuote implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long bizModelId;
    private final Long dimensionId;
    private final Set<Long> memberIds;
    private final MemberTypeEnum memberType;

    /**
     * The four-argument form passes 0 as the dimension, which leaves it unrestricted.
     */
    public CheckQuote(Long modelId, Long bizModelId, Set<Long> memberIds, MemberTypeEnum memberType) {
        this(modelId, bizModelId, 0L, memberIds, memberType);
    }

    public CheckQuote(Long modelId, Long bizModelId, Long dimensionId, Set<Long> memberIds, MemberTypeEnum memberType) {
        this.modelId = modelId;
        // Null business model and dimension become 0, which queryQuotes treats as no filter; a
        // null model id is kept as null.
        this.bizModelId = bizModelId == null ? 0L : bizModelId;
        this.dimensionId = dimensionId == null ? 0L : dimensionId;
        // Copies the ids into a new set so later changes to the caller's set leave this condition
        // alone; null becomes an empty set, for which queryQuotes returns no rows.
        this.memberIds = memberIds == null ? new HashSet<>(0) : new HashSet<>(memberIds);
        // A null type defaults to MEMBER.
        this.memberType = memberType == null ? MemberTypeEnum.MEMBER : memberType;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    @Override
    public String toString() {
        return "CheckQuote{model=" + modelId + ", bizModel=" + bizModelId + ", dimension=" + dimensionId
                + ", type=" + memberType + ", members=" + memberIds + "}";
    }
}
