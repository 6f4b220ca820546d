/*
 * Finds the siblings of one member for a rule function. It asks the model cache, in the given
 * view, for the PEERS_EXCLUDE range of the member and adds each returned member's number to the
 * shared result set. A null list from the cache adds nothing, and no other behaviour is overridden
 * here.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * @Sibling(维度, 成员): 返回指定维成员的所有兄弟成员（不含自己）
 */
public class SiblingRuleFunction extends AbstractRelationRuleFunction {

    public SiblingRuleFunction(String functionName) {
        super(functionName);
    }

    public SiblingRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    protected void addRelationMembers(IModelCacheHelper modelCache, Long viewId, String dimNumber, String memNum,
                                      Set<String> members) {
        List<Member> siblings = modelCache.getMember(dimNumber, viewId, memNum, RangeEnum.PEERS_EXCLUDE.getIndex());
        if (siblings != null) {
            for (Member sibling : siblings) {
                members.add(sibling.getNumber());
            }
        }
    }
}
