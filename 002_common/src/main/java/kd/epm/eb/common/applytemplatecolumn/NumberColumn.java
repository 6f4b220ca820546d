/*
 * Template column of type ColumnEnum.NumberC with a number input field. It carries display options
 * (percentage, decimal digits and summary flags), a formula string with a separate isFormula flag,
 * and a numberType code. The JsonTypeName annotation gives Jackson the name NumberColumn for this
 * subclass.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "NumberColumn")
public class NumberColumn extends BaseColumn {

    private boolean beforesubmitnolook; //预算&审核节点是否看
    private String formula; //计算列公式
    private boolean issummary;   //是否展示上级汇总数据
    private String hcolumnkey;  //层级表格核心列

    private boolean ispercentage;  //是否百分比

    /**
     * A boxed Integer, so it stays null until it is set, which is distinct from an explicit 0
     * digits.
     */
    private Integer decimaldigit;    //小数位

    private boolean isFormula;
    /**
     * The codes 1 and 2 equal the values of NumberType.currency and NumberType.nonCurrency. The
     * field stores the raw int, not the enum, so any other int is accepted unchecked.
     */
    private int numberType; // 1货币，2“非货币”
    /**
     * 是否是汇总行字段
     */
    private boolean isSummaryDisplay;

    public boolean isSummaryDisplay() {
        return isSummaryDisplay;
    }

    public void setSummaryDisplay(boolean summaryDisplay) {
        isSummaryDisplay = summaryDisplay;
    }

    /**
     * Named isIsFormula so that the bean property is isFormula. The flag is held apart from the
     * formula text and is never derived from it here.
     */
    public boolean isIsFormula() {
        return isFormula;
    }

    public void setIsFormula(boolean isFormula) {
        this.isFormula = isFormula;
    }

    public int getNumberType() {
        return numberType;
    }

    public void setNumberType(int numberType) {
        this.numberType = numberType;
    }

    @Override
    public ColumnEnum getType() {
        return ColumnEnum.NumberC;
    }

    @Override
    public FieldTypeEnum getFieldtype() {
        return FieldTypeEnum.NumberField;
    }

    public boolean isBeforesubmitnolook() {
        return beforesubmitnolook;
    }

    public void setBeforesubmitnolook(boolean beforesubmitnolook) {
        this.beforesubmitnolook = beforesubmitnolook;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean isIssummary() {
        return issummary;
    }

    public void setIssummary(boolean issummary) {
        this.issummary = issummary;
    }

    public String getHcolumnkey() {
        return hcolumnkey;
    }

    public void setHcolumnkey(String hcolumnkey) {
        this.hcolumnkey = hcolumnkey;
    }

    public boolean isIspercentage() {
        return ispercentage;
    }

    public void setIspercentage(boolean ispercentage) {
        this.ispercentage = ispercentage;
    }

    public Integer getDecimaldigit() {
        return decimaldigit;
    }

    public void setDecimaldigit(Integer decimaldigit) {
        this.decimaldigit = decimaldigit;
    }
}
