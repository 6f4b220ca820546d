package kd.epm.eb.common.formula;

import java.io.Serializable;

/**
 * Common parameters of a batch of dynamic (account-reference) formulas: the formula type (e.g. "VBud") and the
 * org and period numbers used for formulas that do not name these dimensions.
 */
public class FormulaParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String orgNum;
    private String periodNum;

    public FormulaParam() {
    }

    public FormulaParam(String type, String orgNum, String periodNum) {
        this.type = type;
        this.orgNum = orgNum;
        this.periodNum = periodNum;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrgNum() {
        return orgNum;
    }

    public void setOrgNum(String orgNum) {
        this.orgNum = orgNum;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }
}
