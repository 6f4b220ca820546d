package kd.epm.eb.common.applytemplatecolumn;

/**
 * Field (control) type of an apply-template column.
 */
public enum FieldTypeEnum {
    TextField,
    LongText,
    IntField,
    Boolean,
    BaseDataField,
    MulBaseDataField,
    NumberField,
    Date,
    EnumField
}
