/*
 * Finds the parent of one member for a rule function. The member is looked up in the model cache
 * for the given view, and its parent's number is added to the shared result set. A member that is
 * not found, or that has no parent, adds nothing.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * @Parent(维度, 成员): 返回指定维成员的父项成员
 */
public class ParentRuleFunction extends AbstractRelationRuleFunction {

    public ParentRuleFunction(String functionName) {
        super(functionName);
    }

    public ParentRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    protected void addRelationMembers(IModelCacheHelper modelCache, Long viewId, String dimNumber, String memNum,
                                      Set<String> members) {
        Member member = modelCache.getMember(dimNumber, viewId, memNum);
        if (member == null) {
            return;
        }
        Member parent = modelCache.getParent(viewId, member);
        if (parent != null) {
            members.add(parent.getNumber());
        }
    }
}
