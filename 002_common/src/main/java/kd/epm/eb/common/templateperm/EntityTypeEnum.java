package kd.epm.eb.common.templateperm;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * What the org of a template-permission row is given by: an entity member (with range) or a custom-property
 * value of the entity dimension.
 */
public enum EntityTypeEnum {

    ENTITY(getEntity(), "0"),

    DEFINED_PROPERTY(getDefinedProperty(), "1");

    private final MultiLangEnumBridge desc;
    private final String code;

    EntityTypeEnum(MultiLangEnumBridge desc, String code) {
        this.desc = desc;
        this.code = code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getCode() {
        return code;
    }

    public static EntityTypeEnum getByCode(String code) {
        for (EntityTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    private static MultiLangEnumBridge getEntity() {
        return new MultiLangEnumBridge("组织", "EntityTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDefinedProperty() {
        return new MultiLangEnumBridge("自定义属性", "EntityTypeEnum_1", "epm-eb-common");
    }
}
