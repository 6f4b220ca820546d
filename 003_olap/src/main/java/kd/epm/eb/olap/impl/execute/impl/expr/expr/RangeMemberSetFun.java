/*
 * Expands the member-range conditions stored under dimmemberrange in the owning function's
 * settings into a set of member numbers, and removal conditions take precedence over inclusions.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * 公式中的 RangeMemberSetFun：所在函数（List、Attribute）设置的成员范围条件（函数值 dimmemberrange），
 * 按“成员+范围”展开，再去掉标记为移除的条件的成员
 */
public class RangeMemberSetFun extends AbstractOwnerMemberSetFun {

    static final String KEY_WORD = "RangeMemberSetFun";

    @Override
    protected String getKeyWord() {
        return KEY_WORD;
    }

    @Override
    protected boolean isMemberRange() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Set<String> getMembers(IModelCacheHelper modelCache, Long viewId, Map<String, Object> values) {
        Set<String> members = new LinkedHashSet<>();
        // Null values, a missing key or an empty string yield an empty set.
        Object range = values == null ? null : values.get("dimmemberrange");
        if (range == null || range.toString().isEmpty()) {
            return members;
        }
        List<MemberCondition> conditions = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(range.toString());
        Set<String> removed = new LinkedHashSet<>();
        // Each condition is expanded from its number and its range parsed as an int; a non-integer
        // range throws NumberFormatException.
        for (MemberCondition condition : conditions) {
            List<Member> rangeMembers = modelCache.getMember(getDimNumber(), viewId, condition.getNumber(),
                    Integer.parseInt(condition.getRange()));
            Set<String> target = Boolean.TRUE.equals(condition.getRemoveBoolean()) ? removed : members;
            for (Member member : rangeMembers) {
                target.add(member.getNumber());
            }
        }
        // Removal is applied after all conditions, so their order does not matter: including {A,
        // A1, A2} and removing {A1} gives {A, A2}.
        members.removeAll(removed);
        return members;
    }
}
