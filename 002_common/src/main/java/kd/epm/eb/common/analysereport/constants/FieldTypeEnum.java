package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Field type of a show-layout row of an analysis-report function: an indicator (dimension group), a judge
 * condition or a plain text/dimension field.
 */
public enum FieldTypeEnum {

    DIMGROUP("1", new MultiLangEnumBridge("指标", "FieldTypeEnum_1", "epm-eb-common")),
    CONDITION("2", new MultiLangEnumBridge("判断条件", "FieldTypeEnum_2", "epm-eb-common")),
    TEXT("3", new MultiLangEnumBridge("文本", "FieldTypeEnum_3", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    FieldTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static FieldTypeEnum getByValue(String value) {
        for (FieldTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
