/*
 * Unchecked exception that reports a rule formula parse or check failure by its message alone.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

/**
 * 规则公式解析/检查错误
 */
public class ParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
