/*
 * Represents the @NPV formula node with three children, a member, a member set and a discount
 * rate, and turns them into an MDX NPV call, editor panels, a check pass and a range analysis. The
 * set is always wrapped in Distinct before it is crossed with the member. doCheck sets the NPV
 * tool context around the checks of its children. analyzeRange narrows the set's dimension before
 * the member's range is evaluated. Shrek output is not supported and throws.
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
 * @NPV(成员, 成员集合, 折现率)：净现值，MDX为 NPV({Distinct(集合)*成员},折现率)
 */
public class NPVFun extends AbstractFun {

    /**
     * Member whose values are discounted; doCheck requires its return type to be numeric.
     */
    private MdxMemberExpr arg0;

    /**
     * Member set; doCheck and analyzeRange cast it to SetFun, so any other expression type throws
     * ClassCastException there.
     */
    private IExpress arg1;

    /**
     * Discount rate; doCheck requires it to be numeric.
     */
    private IExpress arg2;

    public MdxMemberExpr getArg0() {
        return arg0;
    }

    public void setArg0(MdxMemberExpr arg0) {
        this.arg0 = arg0;
    }

    public IExpress getArg1() {
        return arg1;
    }

    public void setArg1(IExpress arg1) {
        this.arg1 = arg1;
    }

    public IExpress getArg2() {
        return arg2;
    }

    public void setArg2(IExpress arg2) {
        this.arg2 = arg2;
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(arg0, arg1, arg2);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment env) {
        String memberMdx = arg0.toMdx(env, true);
        String setMdx = arg1.toMdx(env);
        // A single member is wrapped in braces so that Distinct receives a set.
        if (arg1 instanceof SingleMemberExpr) {
            setMdx = "{" + setMdx + "}";
        }
        setMdx = "Distinct(" + setMdx + ")";
        String rateMdx = arg2.toMdx(env);
        // Example: member MDX m, single member set s and rate r give NPV({Distinct({s})*m},r).
        // When m is empty the cross join is dropped, giving NPV({Distinct({s})},r).
        if (memberMdx.isEmpty()) {
            return "NPV({" + setMdx + "}," + rateMdx + ")";
        }
        return "NPV({" + setMdx + '*' + memberMdx + "}," + rateMdx + ")";
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Panels come out as "@NPV(", arg0's panels, ",", arg1's panels, ",", arg2's panels, ")".
        // The four text panels carry seq 0 to 3 under this function key.
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        String[] texts = {"@NPV(", ",", ","};
        IExpress[] args = {arg0, arg1, arg2};
        for (int i = 0; i < args.length; i++) {
            ExprPanel panel = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
            panel.addShowStringAndValue(texts[i], null);
            panel.addBackStageKeyAndSeq(getFunKey(), seq++);
            panels.add(panel);
            panels.addAll(args[i].toPanel(env));
        }
        ExprPanel panel = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel.addShowStringAndValue(")", null);
        panel.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The NPV context is set before any child check so that nested range functions see an
        // allowed parent. At the end it is reset to null, not to the previous value.
        env.setParentToolEnum(ToolEnum.NPV);
        arg0.doCheck(env);
        ParseUtils.checkReturnIsNumber(arg0, env);
        SetFun setFun = (SetFun) arg1;
        setFun.doCheck(env);
        // Links the set function's key to the member name and to this function's key;
        // checkFunAndMemberRefDim runs on the same pair after the rate has been checked.
        env.addFunKeyRefMemKey(setFun.getFunKey(), arg0.getName());
        env.addFunKeyRefParentFunKey(setFun.getFunKey(), getFunKey());
        arg2.doCheck(env);
        ParseUtils.checkReturnIsNumber(arg2, env);
        env.checkFunAndMemberRefDim(setFun.getFunKey(), arg0.getName());
        env.setParentToolEnum(null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Example: leftRange {Entity: [E0], Account: [A]} with a set on Entity whose range is
        // Entity [E1, E2] gives the member {Account: [A], Entity: [E1, E2]}. If the set returns
        // null or lacks its dimension, that dimension is left out. leftRange itself is copied, not
        // modified.
        Map<String, Set<String>> setMap = arg1.analyzeRange(leftRange, evaluator);
        String dimNumber = ((SetFun) arg1).getDimNumber();
        Map<String, Set<String>> leftRange2 = leftRange.entrySet().stream()
                .filter(k -> !k.getKey().equals(dimNumber))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> n2));
        if (setMap != null && setMap.containsKey(dimNumber)) {
            leftRange2.put(dimNumber, setMap.get(dimNumber));
        }
        return arg0.analyzeRange(leftRange2, evaluator);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // The rate is not included; only the member and the set contribute.
        return getRuleEnlarge(arg0.checkRuleEnlarge(evaluator), arg1.checkRuleEnlarge(evaluator));
    }
}
