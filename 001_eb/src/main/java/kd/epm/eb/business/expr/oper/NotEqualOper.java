/*
 * Inequality operator with comparison priority 3. It keeps the symbol as written and defaults to
 * <>.
 */
package kd.epm.eb.business.expr.oper;

/**
 * 不等运算符（<> 或 !=）
 */
public class NotEqualOper extends Oper {

    public NotEqualOper(String symbol) {
        super(symbol, 3);
    }

    public NotEqualOper() {
        this("<>");
    }
}
