/*
 * Generic node for named functions with a free argument list, such as PeriodShift, Year, Month and
 * Round. Behaviour switches on the function name, compared case-insensitively by is(). PeriodShift
 * changes the environment's period shift while its first argument renders and shifts budget
 * periods in range analysis. Year and Month require one date argument, and Round is the only
 * function with Shrek output. Every other name renders as Name(arg,...) and merges its arguments'
 * ranges. Arguments may be null, and each traversal skips them or renders them as empty text.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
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
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitResult;

/**
 * 其他函数 @函数名[key](参数...)：PeriodShift（期间平移）、Year、Month、Round、IsChild、Count、财务识别函数等。
 * MDX 为同名函数；PeriodShift(成员, n) 为成员在期间上向后平移 n 期（.Lead(n)）
 */
public class OtherFun extends AbstractFun {

    public static final String PERIOD_SHIFT = "PeriodShift";

    private final String funName;

    private final List<IExpress> args;

    public OtherFun(String funName, List<IExpress> args) {
        this.funName = funName;
        // A null list becomes an empty mutable list, so later code can iterate without null
        // checks.
        this.args = args == null ? new ArrayList<>(1) : args;
    }

    public String getFunName() {
        return funName;
    }

    public List<IExpress> getArgs() {
        return args;
    }

    @Override
    public List<IExpress> getChildren() {
        return args;
    }

    private boolean is(String name) {
        return name.equalsIgnoreCase(funName);
    }

    @Override
    public FunReturnType getReturnType() {
        // Any name that starts with "Is" (case-sensitive) is Boolean; every other name is numeric.
        if (is("IsChild") || funName.startsWith("Is")) {
            return FunReturnType.Boolean;
        }
        return FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment env) {
        // PeriodShift does not appear in the MDX itself. The second argument's MDX is stored in
        // the environment while the first argument renders. The previous value is restored in
        // finally, so nested shifts and exceptions leave the environment as it was. With fewer
        // than two arguments, PeriodShift falls through to the generic form.
        if (is(PERIOD_SHIFT) && args.size() >= 2) {
            String old = env.getPeriodShift();
            env.setPeriodShift(args.get(1).toMdx(env));
            try {
                return args.get(0).toMdx(env);
            } finally {
                env.setPeriodShift(old);
            }
        }
        // Example: Round with arguments a and null renders as Round(<a>,), where the null argument
        // leaves an empty slot.
        StringBuilder sb = new StringBuilder(funName).append('(');
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            IExpress arg = args.get(i);
            sb.append(arg == null ? "" : arg.toMdx(env));
        }
        return sb.append(')').toString();
    }

    @Override
    public String toShrekString(Environment env) {
        // Only Round with exactly two arguments converts, for example to round(x,2); any other
        // name or argument count throws.
        if (is("Round") && args.size() == 2) {
            return "round(" + args.get(0).toShrekString(env) + "," + args.get(1).toShrekString(env) + ")";
        }
        throw new KDBizException("unsupported toShrek: " + funName);
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // For arguments a and b the panels are "@Fn(" with seq 0, a's panels, "," with seq 1, b's
        // panels, then ")" with seq 2. With no arguments a single "@Fn()" panel with seq 0 is
        // produced.
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        for (int i = 0; i < args.size(); i++) {
            ExprPanel panel = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
            panel.addShowStringAndValue(i == 0 ? "@" + funName + "(" : ",", null);
            panel.addBackStageKeyAndSeq(getFunKey(), seq++);
            panels.add(panel);
            if (args.get(i) != null) {
                panels.addAll(args.get(i).toPanel(env));
            }
        }
        ExprPanel panel = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel.addShowStringAndValue(args.isEmpty() ? "@" + funName + "()" : ")", null);
        panel.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // When PeriodShift shifts a plain member, that member's name is registered with the
        // environment.
        if (is(PERIOD_SHIFT) && !args.isEmpty() && args.get(0) instanceof MdxMemberExpr) {
            env.addHasPeriodShiftMember(((MdxMemberExpr) args.get(0)).getName());
        }
        // The Year/Month flag is on only while the arguments are checked, and it is cleared before
        // the count and date checks.
        boolean yearOrMonth = is("Year") || is("Month");
        if (yearOrMonth) {
            env.setYearOrMonth(true);
        }
        for (IExpress arg : args) {
            if (arg != null) {
                arg.doCheck(env);
            }
        }
        if (yearOrMonth) {
            env.setYearOrMonth(false);
            // Year and Month need exactly one argument, and that argument must return a date.
            if (args.size() != 1) {
                ParseUtilsHolder.throwArgCount(funName);
            }
            ParseUtils.checkReturnIsDate(args.get(0), env);
        }
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        return getReturnType();
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Budget period shifting applies only when the offset is a NumberExpr literal; any other
        // offset falls through to the generic union below.
        if (is(PERIOD_SHIFT) && args.size() >= 2 && args.get(1) instanceof NumberExpr) {
            Map<String, Set<String>> range = args.get(0).analyzeRange(leftRange, evaluator);
            // intValue truncates, so 1.5 shifts by 1. An offset of 0 leaves the range unchanged.
            int offset = ((NumberExpr) args.get(1)).getValue().intValue();
            String bpNumber = SysDimensionEnum.BudgetPeriod.getNumber();
            // Example: range {BudgetPeriod: [P1, P2]} with offset 1 becomes the numbers that
            // getMemberOffset returns for P1 and P2. A period with no member at that offset is
            // dropped. The map returned by the first argument is updated in place.
            if (range != null && range.get(bpNumber) != null && offset != 0) {
                IModelCacheHelper modelCache = evaluator.getModelCache();
                Set<String> shifted = new LinkedHashSet<>();
                for (String bp : range.get(bpNumber)) {
                    Member member = modelCache.getMemberOffset(bpNumber, bp, offset);
                    if (member != null) {
                        shifted.add(member.getNumber());
                    }
                }
                range.put(bpNumber, shifted);
            }
            return range;
        }
        // Starts from null and unions the range of each non-null argument with RangeMapUtils.union
        // over the evaluator's dimension count.
        Map<String, Set<String>> range = null;
        for (IExpress arg : args) {
            if (arg != null) {
                range = RangeMapUtils.union(evaluator.getDimensionNum(), range, arg.analyzeRange(leftRange, evaluator));
            }
        }
        return range;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> result = new LinkedHashSet<>();
        for (IExpress arg : args) {
            if (arg != null) {
                result = getRuleEnlarge(result, arg.checkRuleEnlarge(evaluator));
            }
        }
        // PeriodShift always marks the budget period dimension, whatever its arguments returned.
        if (is(PERIOD_SHIFT)) {
            result.add(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        return result;
    }

    @Override
    public boolean checkRightHasNumber() {
        return args.stream().anyMatch(arg -> arg != null && arg.checkRightHasNumber());
    }

    /** 写回公式：@函数名[key](参数,...) */
    public FormulaVisitResult formulaVisit(FormulaVisitContext context) {
        // Rebuilds the formula text @Fn[key](a,b), with the key mapped through context.replaceKey
        // and omitted when the node has none. Null arguments leave empty slots.
        FormulaVisit visit = new FormulaVisit();
        StringBuilder sb = new StringBuilder("@").append(funName);
        if (hasFunKey()) {
            sb.append('[').append(context.replaceKey(getFunKey())).append(']');
        }
        sb.append('(');
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            if (args.get(i) != null) {
                sb.append(visit.visit(args.get(i), context).getFormulaStr());
            }
        }
        sb.append(')');
        return new FormulaVisitResult(sb.toString());
    }
}
