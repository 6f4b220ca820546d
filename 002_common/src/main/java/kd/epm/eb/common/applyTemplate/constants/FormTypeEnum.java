/*
 * Codes for the form a column configuration belongs to, stored as "1" for the apply form and "2"
 * for the audit form, with translatable labels.
 */
package kd.epm.eb.common.applyTemplate.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Forms an apply-template column configuration is kept for (eb_applytemplate_colcfg.formtype).
 */
public enum FormTypeEnum {

    /**
     * getCode is the value written to formtype, so order changes here do not affect stored data.
     */
    APPLY("1", new MultiLangEnumBridge("申报单", "FormTypeEnum_01", "epm-eb-common")),
    AUDIT("2", new MultiLangEnumBridge("审核单", "FormTypeEnum_02", "epm-eb-common"));

    private final String code;
    private final MultiLangEnumBridge desc;

    FormTypeEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }
}
