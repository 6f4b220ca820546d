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
 * @MinRange(成员, 成员集合)：成员在集合各成员上的值的最小值，MDX为 Min({Distinct(集合)*成员})
 */
public class MinRangeFun extends AbstractFun {

    private MdxMemberExpr arg0;

    private SetFun arg1;

    public MdxMemberExpr getArg0() {
        return arg0;
    }

    public void setArg0(MdxMemberExpr arg0) {
        this.arg0 = arg0;
    }

    public SetFun getArg1() {
        return arg1;
    }

    public void setArg1(SetFun arg1) {
        this.arg1 = arg1;
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(arg0, arg1);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment env) {
        String memberMdx = arg0.toMdx(env, true);
        String setMdx = arg1.toMdx(env);
        if (arg1 instanceof SingleMemberExpr) {
            setMdx = "{" + setMdx + "}";
        }
        setMdx = "Distinct(" + setMdx + ")";
        if (memberMdx.isEmpty()) {
            return "Min({" + setMdx + "})";
        }
        return "Min({" + setMdx + '*' + memberMdx + "})";
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@MinRange(", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);
        panels.addAll(arg0.toPanel(env));
        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(",", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel2);
        panels.addAll(arg1.toPanel(env));
        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel3);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        env.setParentToolEnum(ToolEnum.MinRange);
        arg0.doCheck(env);
        arg1.doCheck(env);
        ParseUtils.checkReturnIsNumber(arg0, env);
        env.addFunKeyRefMemKey(arg1.getFunKey(), arg0.getName());
        env.addFunKeyRefParentFunKey(arg1.getFunKey(), getFunKey());
        env.checkFunAndMemberRefDim(arg1.getFunKey(), arg0.getName());
        env.setParentToolEnum(null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> setMap = arg1.analyzeRange(leftRange, evaluator);
        String dimNumber = arg1.getDimNumber();
        Map<String, Set<String>> leftRange2 = leftRange.entrySet().stream()
                .filter(k -> !k.getKey().equals(dimNumber))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> n2));
        if (setMap != null && setMap.containsKey(dimNumber)) {
            leftRange2.put(dimNumber, setMap.get(dimNumber));
        }
        Map<String, Set<String>> rangeMap = arg0.analyzeRange(leftRange2, evaluator);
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
        return getRuleEnlarge(arg0.checkRuleEnlarge(evaluator), arg1.checkRuleEnlarge(evaluator));
    }
}
