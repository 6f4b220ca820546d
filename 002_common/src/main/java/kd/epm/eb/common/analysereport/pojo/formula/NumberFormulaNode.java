/*
 * Formula node for a literal number, starting at zero until a value is set.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;

/**
 * A number literal of a formula.
 */
public class NumberFormulaNode extends FormulaNode {

    private static final long serialVersionUID = 1L;

    private BigDecimal numericalValue = BigDecimal.ZERO;

    public BigDecimal getNumericalValue() {
        return numericalValue;
    }

    public void setNumericalValue(BigDecimal numericalValue) {
        this.numericalValue = numericalValue;
    }

    @Override
    protected String selfString() {
        // toPlainString keeps exponent notation out of the formula text, e.g. 1E+3 prints as 1000.
        return numericalValue == null ? "" : numericalValue.toPlainString();
    }
}
