/*
 * Models an IRR call built from a member argument, a set argument that must be a SetFun, and an
 * optional rate argument, all filled through the setters. toMdx and toPanel render the three
 * arguments as MDX and as editor panels. analyzeRange and checkRuleEnlarge work out which members
 * the call reads, treating the set's dimension specially. doCheck validates the arguments and
 * records in the CheckEnvironment how the set relates to the member.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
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

import org.apache.commons.collections4.CollectionUtils;

public class IRRFun extends AbstractFun {

    /**
     * arg1 is cast to SetFun by analyzeRange, checkRuleEnlarge and doCheck; arg2 may stay null.
     */
    private MdxMemberExpr arg0;
    private IExpress arg1, arg2;

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(arg0, arg1, arg2);
    }

    public void setArg0(MdxMemberExpr arg0) {
        this.arg0 = arg0;
    }

    public void setArg1(IExpress arg1) {
        this.arg1 = arg1;
    }

    public void setArg2(IExpress arg2) {
        this.arg2 = arg2;
    }

    public MdxMemberExpr getArg0() {
        return arg0;
    }

    public IExpress getArg1() {
        return arg1;
    }

    public IExpress getArg2() {
        return arg2;
    }

    /**
     * Builds IRR({Distinct(set)*member},rate), wrapping a single-member set in braces first and
     * defaulting the rate to 0.1; for example member m and single member x give
     * IRR({Distinct({x})*m},0.1), and an empty member MDX drops the *member part.
     */
    @Override
    public String toMdx(Environment env) {
        String memberMdx = arg0.toMdx(env, true);
        String setMdx = arg1.toMdx(env);
        if (arg1 instanceof SingleMemberExpr) {
            setMdx = "{" + setMdx + "}";
        }
        setMdx = "Distinct(" + setMdx + ")";
        String numberMdx = "0.1";
        if (arg2 != null) {
            numberMdx = arg2.toMdx(env);
        }
        if (memberMdx.isEmpty()) {
            return "IRR({" + setMdx + "}," + numberMdx + ")";
        }
        return "IRR({" + setMdx + '*' + memberMdx + "}," + numberMdx + ")";
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@IRR(", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);
        panels.addAll(arg0.toPanel(env));

        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(",", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel2);
        panels.addAll(arg1.toPanel(env));

        if (arg2 != null) {
            ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
            panel3.addShowStringAndValue(",", null);
            panel3.addBackStageKeyAndSeq(getFunKey(), seq++);
            panels.add(panel3);
            panels.addAll(arg2.toPanel(env));

            ExprPanel panel4 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
            panel4.addShowStringAndValue(")", null);
            panel4.addBackStageKeyAndSeq(getFunKey(), seq);
            panels.add(panel4);
        } else {
            ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
            panel3.addShowStringAndValue(")", null);
            panel3.addBackStageKeyAndSeq(getFunKey(), seq);
            panels.add(panel3);
        }

        return panels;
    }

    /**
     * Swaps the caller's range for the set dimension with the set's own range, asks arg0 for its
     * range under that filter, then restores the caller's range for the set dimension; if the set
     * range cannot be computed the dimension is left out of the filter.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        //setMap 为set 的范围
        Map<String, Set<String>> setMap = null;
        try {
            setMap = arg1.analyzeRange(leftRange, evaluator);
        } catch (Exception e) {
        }
        String dimNumber = ((SetFun) arg1).getDimNumber();
        // Collectors.toMap rejects null values, so every kept entry must hold a non-null set.
        Map<String, Set<String>> leftRange2 = leftRange.entrySet().stream().filter(k -> !k.getKey().equals(dimNumber)).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> n2));
        //1.按范围加上set的维度
        if (setMap != null && setMap.containsKey(dimNumber)) {
            leftRange2.put(dimNumber, setMap.get(dimNumber));
        }
        //2.判断并修正取值范围
        Map<String, Set<String>> rangeMap = arg0.analyzeRange(leftRange2, evaluator);
        // An empty result is returned as is, without the set dimension put back.
        if (rangeMap.isEmpty()) {
            return rangeMap;
        }
        //3.set的维度修正为原范围
        rangeMap.put(dimNumber, leftRange.get(dimNumber));

        return rangeMap;
    }


    /**
     * Adds the set dimension to arg0's dimensions when the rule's left side gives it no member or
     * more than one; with exactly one left member it is not added, and a null from arg0 yields an
     * empty set.
     */
    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        //0、arg0
        Set<String> args0 = arg0.checkRuleEnlarge(evaluator);
        if (args0 == null) {
            return Sets.newLinkedHashSet();
        }
        String dimNumber = ((SetFun) arg1).getDimNumber();
        RuleDto ruleDto = evaluator.getRuleDto();
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        Set<String> leftMember = leftMembers.get(dimNumber);
        //1、看left是否包含
        if (CollectionUtils.isEmpty(leftMember) || leftMember.size() > 1) {
            args0.add(dimNumber);
        }

        return args0;
    }

    /**
     * The IRR parent marker stays set only while the arguments are checked; the set key is linked
     * to the member and to this call, and the member gets the IRR aggregation type before
     * checkFunAndMemberRefDim runs.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        env.setParentToolEnum(ToolEnum.IRR);
        arg0.doCheck(env);
        ParseUtils.checkReturnIsNumber(arg0, env);
        SetFun setFun = (SetFun) arg1;
        setFun.doCheck(env);
        env.addFunKeyRefMemKey(setFun.getFunKey(), arg0.getName());
        env.addFunKeyRefParentFunKey(setFun.getFunKey(), getFunKey());
        env.addMemberAggType(arg0.getName(), AggType.IRR.getIndex());

        if (arg2 != null) {
            arg2.doCheck(env);
            ParseUtils.checkReturnIsNumber(arg2, env);
        }
        env.checkFunAndMemberRefDim(setFun.getFunKey(), arg0.getName());
        env.setParentToolEnum(null);

    }


}
