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
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * @Children[key](维度, 成员)：成员的直接下级
 */
public class ChildrenFun extends SetFun {

    private SetFun setExpr;

    public SetFun getSetExpr() {
        return setExpr;
    }

    public void setSetExpr(SetFun setExpr) {
        this.setExpr = setExpr;
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(setExpr);
    }

    @Override
    public String toMdx(Environment env) {
        String inner = setExpr.toMdx(env);
        // Children(<Member>) / Children(<Set>) 是注册到算法包的自定义函数
        return "Children(" + inner + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        ExprPanel panel1 = new ExprPanel(getFunKey() + 0, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@Children(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), 0);
        panels.add(panel1);
        panels.addAll(setExpr.toPanel(env));
        ExprPanel panel2 = new ExprPanel(getFunKey() + 1, ExprPanelType.String, false);
        panel2.addShowStringAndValue(")", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), 1);
        panels.add(panel2);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        checkRelationFun(env, true);
        checkChild(env, setExpr);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> childMap = setExpr.analyzeRange(leftRange, evaluator);
        Set<String> childMembers = childMap == null ? null : childMap.get(getDimNumber());
        Set<String> members = new LinkedHashSet<>();
        if (childMembers != null) {
            IModelCacheHelper modelCache = evaluator.getModelCache();
            Long viewId = modelCache.getViewsByDataSet(evaluator.getDataSet().getId()).get(getDimNumber());
            for (String memNumber : childMembers) {
                for (Member member : modelCache.getMember(getDimNumber(), viewId, memNumber,
                        RangeEnum.DIRECTSUB_EXCLUDE.getIndex())) {
                    members.add(member.getNumber());
                }
            }
        }
        return MemberMdxHelper.replace(childMap == null ? leftRange : childMap, getDimNumber(), members);
    }
}
