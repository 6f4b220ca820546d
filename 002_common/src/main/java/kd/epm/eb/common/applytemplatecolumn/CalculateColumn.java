/*
 * Describes a computed numeric column that carries a formula, the dimension mappings it draws on
 * and its summary settings. Its kind is pinned to Cal and its field type to NumberField.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName("CalculateColumn")
public class CalculateColumn extends BaseColumn {

    /**
     * 提交取消校验
     */
    private boolean beforesubmitnolook;
    /**
     * 取值维度设置
     */
    private List<DataMapDimension> dataMapDimensions = new ArrayList<>(10);

    /**
     * 取值公式
     */
    private String formula;

    /**
     * 是否汇总
     */
    private boolean issummary;
    /**
     * 汇总引用字段
     */
    private String hcolumnkey;

    /**
     * Always Cal, whatever setType stored, so changing the inherited type field has no effect on
     * how this column reports its kind.
     */
    @Override
    public ColumnEnum getType() {
        return ColumnEnum.Cal;
    }

    /**
     * Also fixed, to NumberField, so setFieldtype cannot make this column non-numeric.
     */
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


    /**
     * Starts as an empty list and is handed out live; the setter may swap in another list or null.
     */
    public List<DataMapDimension> getDataMapDimensions() {
        return dataMapDimensions;
    }

    public void setDataMapDimensions(List<DataMapDimension> dataMapDimensions) {
        this.dataMapDimensions = dataMapDimensions;
    }

    /**
     * 获取取值公式
     */
    public String getFormula() {
        return formula;
    }

    /**
     * 设置取值公式
     *
     * @param formula
     */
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
}
