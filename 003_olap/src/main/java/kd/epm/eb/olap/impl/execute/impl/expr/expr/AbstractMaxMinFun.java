/*
 * Shared logic for the Max and Min functions of two or more arguments; subclasses supply only the
 * name and comparison operator. toMdx folds the arguments into nested IIF expressions, toPanel
 * emits an opening, separator or closing text panel around each argument's panels, doCheck
 * validates the argument count and numeric arguments, and the range and enlarge analyses combine
 * the results of every argument.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * @Max/@Min(a, b, ...) 的基类：参数中的最大/最小值，MDX为嵌套的 IIF(a 比较符 b, a, b)
 */
public abstract class AbstractMaxMinFun extends AbstractFun {

    private List<IExpress> args = new ArrayList<>(2);

    public List<IExpress> getArgs() {
        return args;
    }

    public void setArgs(List<IExpress> args) {
        this.args = args;
    }

    /** 公式中的函数名：Max、Min */
    protected abstract String getFunName();

    /** 两两比较时保留左边参数的比较符：Max为 >，Min为 < */
    protected abstract String getCompareOperator();

    @Override
    public List<IExpress> getChildren() {
        return args;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment env) {
        // Folding left keeps the running winner: for Max with a, b, c the first step gives IIF((a)
        // > (b),(a),(b)) and the second IIF(that > (c),that,(c)), so the earlier text is repeated
        // and the string roughly doubles per argument.
        String result = "(" + args.get(0).toMdx(env) + ")";
        for (int i = 1; i < args.size(); i++) {
            String next = "(" + args.get(i).toMdx(env) + ")";
            result = "IIF(" + result + " " + getCompareOperator() + " " + next + "," + result + "," + next + ")";
        }
        return result;
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // Panel keys are funKey plus seq: with two arguments the text panels are @ plus the name
        // and ( at 0, the comma at 1 and the closing bracket at 2.
        for (int i = 0; i < args.size(); i++) {
            ExprPanel panel = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
            panel.addShowStringAndValue(i == 0 ? "@" + getFunName() + "(" : ",", null);
            panel.addBackStageKeyAndSeq(getFunKey(), seq++);
            panels.add(panel);
            panels.addAll(args.get(i).toPanel(env));
        }
        ExprPanel panel = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel.addShowStringAndValue(")", null);
        panel.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Fewer than two arguments is reported as an argument-count error before any argument is
        // checked.
        if (args.size() < 2) {
            ParseUtilsHolder.throwArgCount(getFunName());
        }
        for (IExpress arg : args) {
            arg.doCheck(env);
            ParseUtils.checkReturnIsNumber(arg, env);
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Starting from null means the first argument's range is taken as returned; from the
        // second argument on, union keeps only the dataset's dimensions.
        Map<String, Set<String>> range = null;
        for (IExpress arg : args) {
            range = RangeMapUtils.union(evaluator.getDimensionNum(), range, arg.analyzeRange(leftRange, evaluator));
        }
        return range;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> result = null;
        for (IExpress arg : args) {
            result = getRuleEnlarge(result, arg.checkRuleEnlarge(evaluator));
        }
        return result;
    }

    @Override
    public boolean checkRightHasNumber() {
        // True when at least one argument's own checkRightHasNumber() is true; the stream stops at
        // the first such argument.
        return args.stream().anyMatch(IExpress::checkRightHasNumber);
    }
}
