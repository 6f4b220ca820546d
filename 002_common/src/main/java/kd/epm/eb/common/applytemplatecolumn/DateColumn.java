/*
 * A column whose reported kind and field type are both fixed to Date.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class DateColumn extends BaseColumn {

    @Override
    public ColumnEnum getType() {
        return ColumnEnum.Date;
    }

    @Override
    public FieldTypeEnum getFieldtype() {
        return FieldTypeEnum.Date;
    }
}
