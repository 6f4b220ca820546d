/*
 * Member condition taken from a formula, which also records the number of the dimension it belongs
 * to.
 */
package kd.epm.eb.common.f7;

/**
 * 公式中的成员条件：成员条件加所属维度
 */
public class FormulaCondition extends kd.epm.eb.common.dao.formula.MemberCondition {

    private static final long serialVersionUID = -4723015550893326215L;

    private String dimNumber;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }
}
