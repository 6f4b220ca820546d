package kd.epm.eb.common.applytemplatecolumn;

/**
 * Field (control) type of an apply-template column.
 */
public enum FieldTypeEnum {
    TextField,
    Boolean,
    BaseDataField,
    MulBaseDataField,
    NumberField,
    Date,
    EnumField
}
