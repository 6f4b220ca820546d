/*
 * Template column that reports ColumnEnum.Enum as its type and FieldTypeEnum.EnumField as its
 * field type.
 */
package kd.epm.eb.common.applytemplatecolumn;

//枚举类型字段
public class EnumColumn  extends BaseColumn{
    @Override
    public ColumnEnum getType() {
        return ColumnEnum.Enum;
    }

    @Override
    public FieldTypeEnum getFieldtype() {
        return FieldTypeEnum.EnumField;
    }
}
