/*
 * Formula node that stands for one indicator, keeping its id and an optional display name.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

/**
 * An indicator (dimension group) referenced by a formula.
 */
public class DimGroupFormulaNode extends FormulaNode {

    private static final long serialVersionUID = 1L;

    private long dimCombinationId;
    private String dimCombinationName;

    public long getDimCombinationId() {
        return dimCombinationId;
    }

    public void setDimCombinationId(long dimCombinationId) {
        this.dimCombinationId = dimCombinationId;
    }

    public String getDimCombinationName() {
        return dimCombinationName;
    }

    public void setDimCombinationName(String dimCombinationName) {
        this.dimCombinationName = dimCombinationName;
    }

    @Override
    protected String selfString() {
        // With no name set the id is printed, e.g. an indicator 1001 without a name appears as
        // 1001 in the formula text.
        return dimCombinationName == null ? String.valueOf(dimCombinationId) : dimCombinationName;
    }
}
