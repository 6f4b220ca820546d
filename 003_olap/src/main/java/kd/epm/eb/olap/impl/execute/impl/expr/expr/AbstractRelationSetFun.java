/*
 * Base for set functions that expand the members passed as their argument by a relation in the
 * dimension tree; subclasses supply the function name, the argument and the RangeEnum to expand
 * by. The panel shows the function name and the dimension's name before the argument's panels, the
 * check runs the relation-function rules and then the argument's, and analyzeRange replaces this
 * dimension's members with the expanded ones.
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
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * @Children/@Relative/@Sibling[key](维度, 成员) 的基类：参数成员按范围（直接下级、明细下级、同级）展开的成员集合
 */
public abstract class AbstractRelationSetFun extends SetFun {

    /** 公式中的函数名：Children、Relative、Sibling */
    protected abstract String getFunName();

    /** 参数成员（或成员集合） */
    protected abstract IExpress getArgument();

    /** 参数成员展开的范围 */
    protected abstract RangeEnum getRange();

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(getArgument());
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        return ParseUtilsHolder.wrapPanels(getFunKey(), "@" + getFunName() + "(" + dimension.getName() + ",", getArgument().toPanel(env));
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        checkRelationFun(env, true);
        checkChild(env, getArgument());
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Only the argument's members on this node's dimension are expanded; a null argument range
        // leaves the set empty and falls back to leftRange.
        Map<String, Set<String>> childMap = getArgument().analyzeRange(leftRange, evaluator);
        Set<String> childMembers = childMap == null ? null : childMap.get(getDimNumber());
        Set<String> members = new LinkedHashSet<>();
        if (childMembers != null) {
            IModelCacheHelper modelCache = evaluator.getModelCache();
            Long viewId = modelCache.getViewsByDataSet(evaluator.getDataSet().getId()).get(getDimNumber());
            for (String memNumber : childMembers) {
                // Each member is expanded in the dataset's view for the dimension with the range
                // index, and the LinkedHashSet keeps first-seen order while dropping members
                // reached from more than one argument member.
                for (Member member : modelCache.getMember(getDimNumber(), viewId, memNumber,
                        getRange().getIndex())) {
                    members.add(member.getNumber());
                }
            }
        }
        return MemberMdxHelper.replace(childMap == null ? leftRange : childMap, getDimNumber(), members);
    }
}
