/*
 * Binary operator made of a symbol and a precedence. of maps text to an instance, and getFunName
 * gives the function-table name that BinaryExpr resolves.
 */
package kd.epm.eb.business.expr.oper;

/**
 * 二元运算符：符号与优先级（数大者先算）
 */
public class Oper {

    private final String oper;

    private final int priority;

    protected Oper(String oper, int priority) {
        this.oper = oper;
        this.priority = priority;
    }

    public String getOper() {
        return oper;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * 运算符对应的函数名（= 与 ==、<> 与 != 同义）
     */
    public String getFunName() {
        switch (oper) {
            case "==":
                return "=";
            case "!=":
                return "<>";
            default:
                // Other symbols are upper-cased, so and and AND map to the same function name,
                // while + stays +.
                return oper.toUpperCase();
        }
    }

    public boolean isCompare() {
        // Within of, priority 3 is given to the equality, inequality and ordering symbols, for
        // example <= or <>.
        return priority == 3;
    }

    /**
     * 由符号得到运算符，不认识时为 null
     */
    public static Oper of(String symbol) {
        // Matching ignores case. OR and AND are stored upper-case; the other symbols keep the
        // spelling that was passed. A null symbol throws NullPointerException, and an unknown one
        // returns null.
        switch (symbol.toUpperCase()) {
            case "OR":
                return new Oper("OR", 1);
            case "AND":
                return new Oper("AND", 2);
            case "<>":
            case "!=":
                return new NotEqualOper(symbol);
            case "=":
            case "==":
            case "<":
            case "<=":
            case ">":
            case ">=":
                // == keeps its spelling here; getFunName later maps it to =.
                return new Oper(symbol, 3);
            case "+":
            case "-":
                return new Oper(symbol, 4);
            case "*":
            case "/":
                return new Oper(symbol, 5);
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return oper;
    }
}
