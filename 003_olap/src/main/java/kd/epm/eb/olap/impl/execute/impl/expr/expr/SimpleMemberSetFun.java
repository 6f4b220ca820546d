/*
 * Reads the comma-separated member list stored under dimmember in the owning function's settings,
 * taking it as a plain list rather than a range.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 公式中的 SimpleMemberSetFun：所在函数（Children、Relative）设置的成员列表（函数值 dimmember，逗号分隔）
 */
public class SimpleMemberSetFun extends AbstractOwnerMemberSetFun {

    static final String KEY_WORD = "SimpleMemberSetFun";

    @Override
    protected String getKeyWord() {
        return KEY_WORD;
    }

    @Override
    protected boolean isMemberRange() {
        return false;
    }

    @Override
    protected Set<String> getMembers(IModelCacheHelper modelCache, Long viewId, Map<String, Object> values) {
        return parseMembers(values);
    }

    static Set<String> parseMembers(Map<String, Object> values) {
        Set<String> members = new LinkedHashSet<>();
        Object dimMember = values == null ? null : values.get("dimmember");
        if (dimMember != null) {
            // Example: "A, B,,A" yields {A, B}. Entries are trimmed, blanks are skipped,
            // duplicates collapse and first-seen order is kept. Null values or a missing dimmember
            // give an empty set.
            for (String number : dimMember.toString().split(",")) {
                if (StringUtils.isNotEmpty(number.trim())) {
                    members.add(number.trim());
                }
            }
        }
        return members;
    }
}
