/*
 * Apply-template column that shows one stored text value in every row, serialised under the type
 * name FixedValueColumn.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A column that always shows the same value.
 */
@JsonTypeName(value = "FixedValueColumn")
public class FixedValueColumn extends BaseColumn {

    private static final long serialVersionUID = 1L;

    private String fixedValue;

    @Override
    public ColumnEnum getType() {
        return ColumnEnum.FixedValue;
    }

    /**
     * Fixed as text whatever the stored value looks like.
     */
    @Override
    public FieldTypeEnum getFieldtype() {
        return FieldTypeEnum.TextField;
    }

    public String getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(String fixedValue) {
        this.fixedValue = fixedValue;
    }
}
