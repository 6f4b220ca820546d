/*
 * Models an average-over-range function whose arguments are a member expression followed by a set
 * function. The parser fills args through setArgs. doCheck validates both children inside an
 * AVGRange tool context and records the set-to-member mapping and AVG aggregation in the
 * CheckEnvironment. toMdx renders an MDX Avg over the distinct set crossed with the member, and
 * toPanel rebuilds the displayed formula. analyzeRange narrows the set's dimension before
 * analysing the member. Shrek output is rejected with KDBizException.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggType;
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

public class AVGRangeFun extends AbstractFun {

    /**
     * Index 0 holds the member and index 1 the set; toMdx, analyzeRange and doCheck cast by
     * position, so another order fails with ClassCastException.
     */
    private List<IExpress> args;

    @Override
    public List<IExpress> getChildren() {
        return args;
    }

    @Override
    public String toMdx(Environment env) {
        // The member is rendered with the flag true; if that yields an empty string, only the set
        // is averaged.
        String memberMdx = ((MdxMemberExpr) args.get(0)).toMdx(env, true);

        SetFun setFun = ((SetFun) args.get(1));
        String setMdx = setFun.toMdx(env);
        // A single member renders without braces, so it is wrapped into a set before Distinct is
        // applied.
        if (setFun instanceof SingleMemberExpr) {
            setMdx = "{" + setMdx + "}";
        }
        setMdx = "Distinct("+setMdx+")";
        if(memberMdx.isEmpty()){
            return "Avg({" + setMdx + "})";
        }
        // Example: set {a,b} and member [M] give Avg({Distinct({a,b})*[M]}).
        return "Avg({" + setMdx + '*' + memberMdx + "})";


    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Output is "@AVGRange(", each argument's own panels separated by "," panels, then ")".
        // seq counts only these literal panels, so two arguments give keys funKey0 to funKey2.
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@AVGRange(", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);
        for (int i = 0; i < args.size(); i++) {
            if (i != 0) {
                ExprPanel panel = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
                panel.addShowStringAndValue(",", null);
                panel.addBackStageKeyAndSeq(getFunKey(), seq++);
                panels.add(panel);
            }
            panels.addAll(args.get(i).toPanel(env));
        }
        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel3);
        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange,
                                                 Evaluator evaluator) {
        // If the set cannot compute its range, the exception is dropped and setMap stays null, so
        // the member is analysed with the set's dimension left out entirely.
        Map<String, Set<String>> setMap = null;
        try {
            setMap = args.get(1).analyzeRange(leftRange, evaluator);
        } catch (Exception e) {

        }
        String dimNumber = ((SetFun) args.get(1)).getDimNumber();
        // Copies leftRange without the set's dimension; source keys are unique, so the merge
        // function never runs.
        Map<String, Set<String>> leftRange2 = leftRange.entrySet().stream()
                .filter(k -> !k.getKey().equals(dimNumber))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1,n2)-> n2 ));
        if (setMap != null && setMap.containsKey(dimNumber)) {
            leftRange2.put(dimNumber, setMap.get(dimNumber));
        }
        // Example: leftRange {Entity:{E1}, Account:{A1,A2}} and a set on Account yielding {A3,A4}
        // analyse the member with {Entity:{E1}, Account:{A3,A4}}.
        Map<String, Set<String>> rangeMap = args.get(0).analyzeRange(leftRange2, evaluator);
        if (rangeMap.isEmpty()) {
            return rangeMap;
        }
        // A non-empty result gets the set's dimension back with the caller's original members
        // (Account:{A1,A2} above), or null if leftRange lacked that key.
        rangeMap.put(dimNumber, leftRange.get(dimNumber));
        return rangeMap;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator ) {
        Set<String> args0 = args.get(0).checkRuleEnlarge(evaluator);
        Set<String> args1 = args.get(1).checkRuleEnlarge(evaluator);
        // Both children are always evaluated and their results merged by the inherited
        // getRuleEnlarge.
        return getRuleEnlarge(args0, args1);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Set before the children are checked so nested range functions such as AncestorFun see an
        // enclosing range tool; it is cleared to null at the end.
        env.setParentToolEnum(ToolEnum.AVGRange);

        args.get(0).doCheck(env);
        SetFun setFun = ((SetFun) args.get(1));
        setFun.doCheck(env);

        // Throws ParseException unless the member argument returns a number.
        ParseUtils.checkReturnIsNumber(args.get(0), env);
        // 增加映射 set funcKey 映射到 左侧的member
        env.addFunKeyRefMemKey(setFun.getFunKey(), ((MdxMemberExpr) args.get(0)).getName());
        // Links the set's key to this function's key so later checks can find the enclosing
        // average.
        env.addFunKeyRefParentFunKey(setFun.getFunKey(), getFunKey());
        // Records plain AVG aggregation for the member.
        env.addMemberAggType(((MdxMemberExpr) args.get(0)).getName(), AggType.AVG.getIndex());
        env.checkFunAndMemberRefDim(setFun.getFunKey(),((MdxMemberExpr) args.get(0)).getName());
        env.setParentToolEnum(null);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    public List<IExpress> getArgs() {
        return args;
    }

    public void setArgs(List<IExpress> args) {
        this.args = args;
    }

}
