/*
 * Represents one binary node of a parsed rule formula (left operand, operator, right operand) and
 * renders it as MDX text, as the multidimensional-database formula string, or as a list of editor
 * panels. In the text forms, AND/OR nodes are wrapped whole in parentheses. Other operators are
 * written infix, and a child is parenthesised only when isAddParenthesis says it binds looser.
 * doCheck visits left then right, switching the environment's main flag off for the right side of
 * a member-on-the-left "=" node, then checks the operand types. analyzeRange and checkRuleEnlarge
 * merge what the two children report.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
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
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.ArithOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.IOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 二元运算：四则运算、比较、AND/OR；规则的根节点为 左侧成员 = 右侧表达式
 */
public class BinaryExpr implements IExpress {

    private final IExpress left;

    private final IOper oper;

    private final IExpress right;

    public BinaryExpr(IExpress left, IOper oper, IExpress right) {
        this.left = left;
        this.oper = oper;
        this.right = right;
    }

    public IExpress getLeft() {
        return left;
    }

    public IExpress getRight() {
        return right;
    }

    public IOper getOperType() {
        return oper;
    }

    /**
     * Only AndOper and OrOper count here; getReturnType asks the operator's own isLogical flag
     * instead.
     */
    private boolean isLogic() {
        return oper instanceof AndOper || oper instanceof OrOper;
    }

    /** 子表达式写出时是否要加括号：优先级更低，或在 - / 右侧的同级运算 */
    public boolean isAddParenthesis(IExpress child) {
        // A logic parent never parenthesises its children, because its own output already wraps
        // the whole node.
        if (!(child instanceof BinaryExpr) || isLogic()) {
            return false;
        }
        BinaryExpr childExpr = (BinaryExpr) child;
        // A logic child brings its own wrapping, either parentheses in text or function form in
        // panels, so it never needs more.
        if (childExpr.isLogic()) {
            return false;
        }
        int childPriority = childExpr.getOperType().getPriority();
        int priority = oper.getPriority();
        // A child whose priority value is below the parent's is wrapped, so a lower-priority sum
        // under a higher-priority product keeps its grouping, as in (a+b)*c.
        if (childPriority < priority) {
            return true;
        }
        // At equal priority only the right child is wrapped, and only under an arithmetic operator
        // flagged isRightAssociativeSensitive. For subtraction so flagged, a-(b-c) keeps its
        // parentheses while a left child (a-b) is written a-b-c.
        return childPriority == priority && child == right && oper instanceof ArithOper
                && ((ArithOper) oper).isRightAssociativeSensitive();
    }

    @Override
    public FunReturnType getReturnType() {
        return oper.isLogical() ? FunReturnType.Boolean : FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment env) {
        // Both children are rendered before the node decides on its wrapping. A logic node is
        // wrapped as a whole rather than child by child.
        String l = left.toMdx(env);
        String r = right.toMdx(env);
        if (isLogic()) {
            return "(" + l + oper.toMdx() + r + ")";
        }
        return wrap(left, l) + oper.toMdx() + wrap(right, r);
    }

    @Override
    public String toShrekString(Environment env) {
        String l = left.toShrekString(env);
        String r = right.toShrekString(env);
        if (isLogic()) {
            return "(" + l + oper.toShrek() + r + ")";
        }
        return wrap(left, l) + oper.toShrek() + wrap(right, r);
    }

    private String wrap(IExpress child, String text) {
        return isAddParenthesis(child) ? "(" + text + ")" : text;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Logic nodes use function form in the panel: operator text plus "(", left panels, ",",
        // right panels, ")". Other nodes are laid out infix.
        List<ExprPanel> panels = Lists.newLinkedList();
        if (isLogic()) {
            panels.add(stringPanel(env, oper.getOper() + "("));
            panels.addAll(left.toPanel(env));
            panels.add(stringPanel(env, ","));
            panels.addAll(right.toPanel(env));
            panels.add(stringPanel(env, ")"));
            return panels;
        }
        appendChild(env, panels, left);
        panels.add(stringPanel(env, oper.getOper()));
        appendChild(env, panels, right);
        return panels;
    }

    /**
     * Applies the same parenthesis rule as wrap, but adds the brackets as separate string panels
     * around the child's panels.
     */
    private void appendChild(PanelEnvironment env, List<ExprPanel> panels, IExpress child) {
        boolean parenthesis = isAddParenthesis(child);
        if (parenthesis) {
            panels.add(stringPanel(env, "("));
        }
        panels.addAll(child.toPanel(env));
        if (parenthesis) {
            panels.add(stringPanel(env, ")"));
        }
    }

    private static ExprPanel stringPanel(PanelEnvironment env, String text) {
        // Each punctuation or operator panel gets a fresh key from env.createKey() and carries
        // display text with no value.
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(text, null);
        return panel;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        left.doCheck(env);
        // The left side is checked before the flag changes, so it is still checked as main. The
        // saved value is restored once the right side is done.
        boolean main = env.isMain();
        if ("=".equals(oper.getOper()) && left instanceof MdxMemberExpr && main) {
            // 规则根节点：左侧之后都是右侧
            env.setMain(false);
        }
        right.doCheck(env);
        env.setMain(main);
        // Arithmetic needs numeric operands and AND/OR need Boolean ones. Other operators, such as
        // "=", get no operand type check here.
        if (oper instanceof ArithOper) {
            ParseUtils.checkReturnIsNumber(left, env);
            ParseUtils.checkReturnIsNumber(right, env);
        } else if (isLogic()) {
            if (left.getReturnType(env) != FunReturnType.Boolean || right.getReturnType(env) != FunReturnType.Boolean) {
                throw new ParseException(ResManager.loadKDString("AND、OR的参数必须是逻辑比较表达式",
                        "BinaryExpr_0", "epm-eb-olap"));
            }
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Both children receive the same incoming range rather than a chained one, and their
        // results are unioned over the evaluator's dimension count.
        Map<String, Set<String>> leftMap = left.analyzeRange(leftRange, evaluator);
        Map<String, Set<String>> rightMap = right.analyzeRange(leftRange, evaluator);
        return RangeMapUtils.union(evaluator.getDimensionNum(), leftMap, rightMap);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Each side reports its own dimensions, and getRuleEnlarge combines the two sets.
        return getRuleEnlarge(left.checkRuleEnlarge(evaluator), right.checkRuleEnlarge(evaluator));
    }

    @Override
    public boolean checkRightHasNumber() {
        // True as soon as either side reports true. The right side is not visited when the left
        // already answers true.
        return left.checkRightHasNumber() || right.checkRightHasNumber();
    }
}
