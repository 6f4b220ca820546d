/*
 * Represents the absolute-value function in a rule formula as a node wrapping one expression. Each
 * operation forwards to that expression: toMdx and toShrekString wrap its text in Abs(...) or
 * abs(...), toPanel surrounds its panels with the @ABS( prefix, and the range, enlarge and
 * right-side number checks return the child's result unchanged.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * @ABS(表达式)：绝对值
 */
public class AbsFun extends AbstractFun {

    private IExpress express;

    public AbsFun() {
    }

    public AbsFun(IExpress express) {
        this.express = express;
    }

    public IExpress getExpress() {
        return express;
    }

    public void setExpress(IExpress express) {
        this.express = express;
    }

    @Override
    public List<IExpress> getChildren() {
        // A new one-element list is built on every call, so changes to it do not reach the node.
        return Lists.newArrayList(express);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment env) {
        return "Abs(" + express.toMdx(env) + ")";
    }

    @Override
    public String toShrekString(Environment env) {
        return "abs(" + express.toShrekString(env) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        return ParseUtilsHolder.wrapPanels(getFunKey(), "@ABS(", express.toPanel(env));
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The child is checked first so its own errors surface before the numeric return check
        // runs on it.
        express.doCheck(env);
        ParseUtils.checkReturnIsNumber(express, env);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Taking an absolute value reads no other cells, so the range is exactly the child's.
        return express.analyzeRange(leftRange, evaluator);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return express.checkRuleEnlarge(evaluator);
    }

    @Override
    public boolean checkRightHasNumber() {
        return express.checkRightHasNumber();
    }
}
