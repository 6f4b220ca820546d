/*
 * Four shared instances for + - * /: add and subtract have priority 3, multiply and divide 4. of()
 * maps a symbol to its instance and returns null for any other text. The private constructor keeps
 * these four as the only instances, so identity tests such as this == SUB hold.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * 四则运算符 + - * /
 */
public class ArithOper implements IOper {

    public static final ArithOper ADD = new ArithOper("+", 3);
    public static final ArithOper SUB = new ArithOper("-", 3);
    public static final ArithOper MUL = new ArithOper("*", 4);
    public static final ArithOper DIV = new ArithOper("/", 4);

    private final String oper;

    private final int priority;

    private ArithOper(String oper, int priority) {
        this.oper = oper;
        this.priority = priority;
    }

    public static ArithOper of(String oper) {
        switch (oper) {
            case "+":
                return ADD;
            case "-":
                return SUB;
            case "*":
                return MUL;
            case "/":
                return DIV;
            default:
                return null;
        }
    }

    @Override
    public String getOper() {
        return oper;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    /** 右侧同优先级的运算需要括号（a-(b-c)、a/(b*c)） */
    public boolean isRightAssociativeSensitive() {
        return this == SUB || this == DIV;
    }
}
