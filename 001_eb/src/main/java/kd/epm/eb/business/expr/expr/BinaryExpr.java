/*
 * Represents a binary operation in the expression tree. It holds a left operand, a right operand
 * and an Oper. Evaluation goes to a FunCalc that FunExpr.resolve picks from the operator's
 * function name and the operand types. That FunCalc is resolved on first use and cached, so calc
 * and getReturnType share it. Comparisons, AND and OR report Boolean without any lookup.
 */
package kd.epm.eb.business.expr.expr;

import java.util.Arrays;
import java.util.List;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.oper.Oper;

/**
 * 二元运算：左右表达式和运算符，求值时按运算符与左右类型选函数
 */
public class BinaryExpr implements IExpress {

    private final IExpress left;

    private final IExpress right;

    private final Oper operType;

    /**
     * Resolved once, using the operand types at that moment. A later change to an operand's return
     * type does not change which function was chosen.
     */
    private FunCalc funCalc;

    public BinaryExpr(IExpress left, Oper operType, IExpress right) {
        this.left = left;
        this.right = right;
        this.operType = operType;
    }

    public IExpress getLeft() {
        return left;
    }

    public IExpress getRight() {
        return right;
    }

    public Oper getOperType() {
        return operType;
    }

    private FunCalc getFunCalc() {
        if (funCalc == null) {
            funCalc = FunExpr.resolve(operType.getFunName(), new IExpress[]{left, right});
        }
        return funCalc;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        return getFunCalc().calc(evaluator, new IExpress[]{left, right});
    }

    @Override
    public Type getReturnType() {
        // Comparisons (priority 3), AND and OR are typed Boolean directly. No function lookup
        // happens here for them.
        if (operType.isCompare() || "AND".equals(operType.getFunName()) || "OR".equals(operType.getFunName())) {
            return Type.Boolean;
        }
        return getFunCalc().getReturnType();
    }

    @Override
    public List<IExpress> getChildren() {
        return Arrays.asList(left, right);
    }

    @Override
    public String toString() {
        // No spaces are added around the symbol, so constants 1 and 2 with + print as (1+2).
        return "(" + left + operType.getOper() + right + ")";
    }
}
