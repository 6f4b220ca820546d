/*
 * Shared logic for range aggregations that apply an MDX aggregate to one member across a set of
 * members. The node holds a member expression and a set expression; toMdx crosses the distinct set
 * with the member, toPanel lays out both between the function's text panels, doCheck validates
 * both children and records how the set refers to the member, and analyzeRange reads the member
 * over the set's members on the set's dimension.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * @MaxRange/@MinRange/@SumRange(成员, 成员集合) 的基类：成员在集合各成员上的值的聚合，MDX为 聚合函数({Distinct(集合)*成员})
 */
public abstract class AbstractRangeFun extends AbstractFun {

    private MdxMemberExpr memberExpr;

    private SetFun setExpr;

    public MdxMemberExpr getMemberExpr() {
        return memberExpr;
    }

    public void setMemberExpr(MdxMemberExpr memberExpr) {
        this.memberExpr = memberExpr;
    }

    public SetFun getSetExpr() {
        return setExpr;
    }

    public void setSetExpr(SetFun setExpr) {
        this.setExpr = setExpr;
    }

    /** MDX的聚合函数名：Max、Min、Sum */
    protected abstract String getMdxFunName();

    /** 公式中的函数名（@MaxRange 等），检查时也是子节点的父函数 */
    protected abstract ToolEnum getToolEnum();

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(memberExpr, setExpr);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment env) {
        String memberMdx = memberExpr.toMdx(env, true);
        String setMdx = setExpr.toMdx(env);
        // A single member is not a set in MDX, so it is wrapped in braces before Distinct is
        // applied.
        if (setExpr instanceof SingleMemberExpr) {
            setMdx = "{" + setMdx + "}";
        }
        setMdx = "Distinct(" + setMdx + ")";
        // With an empty member text only the set is aggregated; otherwise, e.g., Sum with member m
        // and a single-member set s gives Sum({Distinct({s})*m}).
        if (memberMdx.isEmpty()) {
            return getMdxFunName() + "({" + setMdx + "})";
        }
        return getMdxFunName() + "({" + setMdx + '*' + memberMdx + "})";
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // Keys run funKey0 for the opening text, funKey1 for the comma and funKey2 for the closing
        // bracket.
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@" + getToolEnum().name() + "(", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);
        panels.addAll(memberExpr.toPanel(env));
        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(",", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel2);
        panels.addAll(setExpr.toPanel(env));
        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel3);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The parent tool is set before the children are checked so their checks see this function
        // as their parent, and cleared afterwards so later siblings are not treated as inside it.
        env.setParentToolEnum(getToolEnum());
        memberExpr.doCheck(env);
        setExpr.doCheck(env);
        ParseUtils.checkReturnIsNumber(memberExpr, env);
        // The references are recorded only after both children pass their own checks; the set's
        // key is tied to the member's name and to this function's key before
        // checkFunAndMemberRefDim runs on the same pair.
        env.addFunKeyRefMemKey(setExpr.getFunKey(), memberExpr.getName());
        env.addFunKeyRefParentFunKey(setExpr.getFunKey(), getFunKey());
        env.checkFunAndMemberRefDim(setExpr.getFunKey(), memberExpr.getName());
        env.setParentToolEnum(null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> setMap = setExpr.analyzeRange(leftRange, evaluator);
        String dimNumber = setExpr.getDimNumber();
        // The left range is copied without the set's dimension, whose members are then taken from
        // the set; e.g. left {E:[e1], A:[a1]} with a set on E giving {E:[e2, e3]} becomes {A:[a1],
        // E:[e2, e3]}.
        Map<String, Set<String>> leftRange2 = leftRange.entrySet().stream()
                .filter(k -> !k.getKey().equals(dimNumber))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> n2));
        if (setMap != null && setMap.containsKey(dimNumber)) {
            leftRange2.put(dimNumber, setMap.get(dimNumber));
        }
        Map<String, Set<String>> rangeMap = memberExpr.analyzeRange(leftRange2, evaluator);
        // An empty result is returned as is, without adding the set's dimension.
        if (rangeMap.isEmpty()) {
            return rangeMap;
        }
        // 集合维度之外按原范围，集合维度取集合的成员
        if (setMap != null && setMap.containsKey(dimNumber)) {
            rangeMap.put(dimNumber, setMap.get(dimNumber));
        }
        return rangeMap;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return getRuleEnlarge(memberExpr.checkRuleEnlarge(evaluator), setExpr.checkRuleEnlarge(evaluator));
    }
}
