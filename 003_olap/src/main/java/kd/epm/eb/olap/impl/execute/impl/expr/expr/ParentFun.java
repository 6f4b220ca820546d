/*
 * Represents @Parent, a single-member function that yields the parent of its member argument. The
 * MDX wraps the child in AncestorExcludeNull(...,1). The panel shows "@Parent(<dimension name>,"
 * around the child's panels. Range analysis maps each child member to its parent in the dataset's
 * view of this dimension.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * @Parent[key](维度, 成员)：成员的上级（没有上级时为空成员）
 */
public class ParentFun extends SingleMemberExpr {

    private SingleMemberExpr memberExpr;

    public SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }

    /**
     * Copies this node's dimension to the child, so setDimNumber must be called on this node
     * before the member is set.
     */
    public void setMemberExpr(SingleMemberExpr memberExpr) {
        memberExpr.setDimNumber(getDimNumber());
        this.memberExpr = memberExpr;
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(memberExpr);
    }

    @Override
    public String toMdx(Environment env) {
        return "AncestorExcludeNull(" + memberExpr.toMdx(env) + ",1)";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        return ParseUtilsHolder.wrapPanels(getFunKey(), "@Parent(" + dimension.getName() + ",", memberExpr.toPanel(env));
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Parent is allowed only inside a range function. The child is then checked with this node
        // as its parent expression.
        checkRelationFun(env, true);
        checkChild(env, memberExpr);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> childMap = memberExpr.analyzeRange(leftRange, evaluator);
        Set<String> childMembers = childMap.get(getDimNumber());
        Set<String> members = new LinkedHashSet<>();
        IModelCacheHelper modelCache = evaluator.getModelCache();
        // The view is the one the evaluator's dataset assigns to this dimension; it is null when
        // the dataset has no entry for it.
        Long viewId = modelCache.getViewsByDataSet(evaluator.getDataSet().getId()).get(getDimNumber());
        if (childMembers != null) {
            for (String memNumber : childMembers) {
                // Members that are not found or have no parent drop out. Siblings collapse into
                // one entry because the result is a set, so children {A1, A2} under A give {A}.
                Member member = MemberMdxHelper.getMember(modelCache, getDimNumber(), viewId, memNumber);
                Member parent = member == null ? null : modelCache.getParent(viewId, member);
                if (parent != null) {
                    members.add(parent.getNumber());
                }
            }
        }
        return MemberMdxHelper.replace(childMap, getDimNumber(), members);
    }
}
