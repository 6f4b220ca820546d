/*
 * Represents an IF node with a condition and two branches, either of which may be null. It renders
 * as IIF in MDX and as a ternary in the Shrek form, builds editor panels, and merges the ranges
 * and enlarged dimensions of its branches. doCheck requires a Boolean condition and numeric or
 * empty branches. A missing branch is rendered through the virtual-member helpers and skipped by
 * the range, enlargement and return-type logic.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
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
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.BooleanUtils;

public class IfExpr implements IExpress {

    private IExpress condition = null;
    private IExpress left = null;

    private IExpress right = null;

    public IExpress getCondition() {
        return condition;
    }

    public void setCondition(IExpress condition) {
        this.condition = condition;
    }

    public IExpress getLeft() {
        return left;
    }

    public void setLeft(IExpress left) {
        this.left = left;
    }

    public IExpress getRight() {
        return right;
    }

    public void setRight(IExpress right) {
        this.right = right;
    }


    @Override
    public String toMdx(Environment env) {
        StringBuilder mdx = new StringBuilder();
        mdx.append("IIF(");
        // The copy with the condition flag flipped means the condition is rendered with the flag
        // on and both branches with it off, whatever state the caller passed; if copying fails the
        // copy keeps its defaults apart from the flag, and missing branches use the caller's env
        // unchanged.
        Environment environment = new Environment();
        try {
            BeanUtils.copyProperties(environment, env);
        } catch (Exception e) {
            // ignore
        }
        environment.setCondition(!env.isCondition());

        Environment trueEnv, falseEnv;
        if (env.isCondition()) {
            trueEnv = env;
            falseEnv = environment;
        } else {
            trueEnv = environment;
            falseEnv = env;
        }
        mdx.append(condition.toMdx(trueEnv));
        mdx.append(',');
        if (Objects.nonNull(left)) {
            mdx.append(left.toMdx(falseEnv));
        } else {
            //补齐虚拟函数里的维度方便后续计算
            mdx.append(handleMainMemMdxByFunVirtualMem(env));
        }
        mdx.append(',');
        if (Objects.nonNull(right)) {
            mdx.append(right.toMdx(falseEnv));
        } else {
            //补齐虚拟函数里的维度方便后续计算
            mdx.append(handleMainMemMdxByFunVirtualMem(env));
        }
        mdx.append(')');
        return mdx.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();

        // Each panel takes a fresh key from env.createKey; a missing branch becomes an empty-text
        // panel so both commas and the closing parenthesis still appear.
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("IF(", null);
        panels.add(panel);

        panels.addAll(this.condition.toPanel(env));

        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(",", null);
        panels.add(panel);

        if(this.left == null){
            panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
            panel.addShowStringAndValue("", null);
            panels.add(panel);
        } else {
            panels.addAll(this.left.toPanel(env));
        }

        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(",", null);
        panels.add(panel);

        if(this.right == null){
            panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
            panel.addShowStringAndValue("", null);
            panels.add(panel);
        } else {
            panels.addAll(this.right.toPanel(env));
        }

        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(")", null);
        panels.add(panel);


        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        // Produces (condition ? left : right) from one environment for every part, without the
        // flag switching that toMdx does.
        StringBuilder mdx = new StringBuilder();
        mdx.append("(");
        mdx.append(condition.toShrekString(env));
        mdx.append(" ? ");
        if (Objects.nonNull(left)) {
            mdx.append(left.toShrekString(env));
        } else {
            handleMainMemShrekStringByFunVirtualMem(env, mdx);//补齐虚拟函数里的维度方便后续计算
        }
        mdx.append(" : ");
        if (Objects.nonNull(right)) {
            mdx.append(right.toShrekString(env));
        } else {
            handleMainMemShrekStringByFunVirtualMem(env, mdx);//补齐虚拟函数里的维度方便后续计算
        }
        mdx.append(')');
        return mdx.toString();
    }

    /**
     * No branches give null, a single branch passes its own range through, and two branches are
     * unioned across evaluator.getDimensionNum() dimensions because either may supply the value.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        if (Objects.isNull(left) && Objects.isNull(right)) {
            return null;
        }
        if (Objects.isNull(left)) {
            return right.analyzeRange(leftRange, evaluator);
        }
        if (Objects.isNull(right)) {
            return left.analyzeRange(leftRange, evaluator);
        }
        Map<String, Set<String>> leftMap = left.analyzeRange(leftRange, evaluator);
        Map<String, Set<String>> rightMap = right.analyzeRange(leftRange, evaluator);
        return RangeMapUtils.union(evaluator.getDimensionNum(), leftMap, rightMap);
    }


    /**
     * Follows analyzeRange: two branches are combined through getRuleEnlarge, one branch passes
     * through, none gives null.
     */
    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        if (Objects.nonNull(left) && Objects.nonNull(right)) {
            Set<String> leftDim = left.checkRuleEnlarge(evaluator);
            Set<String> rightDim = right.checkRuleEnlarge(evaluator);
            return getRuleEnlarge(leftDim, rightDim);
        }
        if (Objects.isNull(left) && Objects.isNull(right)) {
            return null;
        }
        IExpress checkExpr = left == null ? right : left;
        return checkExpr.checkRuleEnlarge(evaluator);
    }

    @Override
    public void doCheck(CheckEnvironment env) {

        // Only BinaryExpr, OtherFun and IsAttributeFun conditions are accepted, and they must also
        // report a Boolean return type.
        if (!(getCondition() instanceof BinaryExpr) && !(getCondition() instanceof OtherFun) && !(getCondition() instanceof IsAttributeFun)) {
            throw new ParseException(ResManager.loadKDString("解析出错,IF表达式的条件不是二元表达式", "RuleManagePlugin2_45", "epm-eb-formplugin", new Object[0]));
        }
        FunReturnType returnType = getCondition().getReturnType(env);
        if (returnType != FunReturnType.Boolean) {
            throw new ParseException(ResManager.loadResFormat("解析出错,IF表达式的条件表达式不是逻辑比较符", "RuleManagePlugin2_43", "epm-eb-formplugin", new Object[0]));
        }
        // The if-condition flag is on only while the condition is checked, so branch checks run
        // with it off.
        env.setIfCondition(true);
        getCondition().doCheck(env);
        env.setIfCondition(false);
        if (Objects.nonNull(getLeft())) {
            // 检查 true false 是否都为数值类型
            ParseUtils.checkReturnIsNumberORNull(getLeft(), env);
            getLeft().doCheck(env);
        }
        if (Objects.nonNull(getRight())) {
            ParseUtils.checkReturnIsNumberORNull(getRight(), env);
            getRight().doCheck(env);
        }

        // Nothing here clears this flag, so once any checked IF lacks a branch it stays true for
        // later checks on the same environment.
        if (BooleanUtils.isFalse(env.isIfHasNotParam()) && (Objects.isNull(getLeft()) || Objects.isNull(getRight()))) {
            env.setIfHasNotParam(true);
        }

    }

    /**
     * A Word-typed left branch defers to the right branch, so left Word with right Numeric gives
     * Numeric; one branch gives its own type, none gives Numeric, and the overload without an
     * environment applies the same rules.
     */
    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        if (Objects.isNull(left) && Objects.isNull(right)) {
            return FunReturnType.Numeric;
        }
        if (Objects.nonNull(left) && Objects.nonNull(right)) {
            FunReturnType returnType = left.getReturnType(env);
            if (FunReturnType.Word == returnType) {
                return right.getReturnType(env);
            }
            return returnType;
        }
        IExpress express = Objects.isNull(left) ? right : left;
        return express.getReturnType(env);
    }

    @Override
    public FunReturnType getReturnType() {
        if (Objects.isNull(left) && Objects.isNull(right)) {
            return FunReturnType.Numeric;
        }
        if (Objects.isNull(left) || Objects.isNull(right)) {
            return (Objects.isNull(left) ? right : left).getReturnType();
        }
        FunReturnType returnType = left.getReturnType();
        //如果是Word 就直接取right的类型
        if (FunReturnType.Word == returnType) {
            return right.getReturnType();
        }
        return returnType;
    }

    /**
     * Absent branches count as false, so the result is true only when a present branch reports a
     * number.
     */
    @Override
    public boolean checkRightHasNumber() {
        boolean leftHave = getLeft() != null && getLeft().checkRightHasNumber();
        boolean rightHave = getRight() != null && getRight().checkRightHasNumber();
        return leftHave || rightHave;

    }
}
