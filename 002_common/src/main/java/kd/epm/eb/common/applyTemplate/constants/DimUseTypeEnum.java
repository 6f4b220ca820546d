/*
 * Codes for what an apply-template dimension is used for, stored as the strings "1" and "2" in the
 * usetype field, each with a translatable label.
 */
package kd.epm.eb.common.applyTemplate.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * What a dimension of an apply template is used for (eb_applytemplate_dimcfg.usetype).
 */
public enum DimUseTypeEnum {

    /**
     * Lookups must compare against getValue, since the stored text is "1" or "2", not the
     * constant's name.
     */
    MAIN_BUDGET("1", new MultiLangEnumBridge("主表预算", "DimUseTypeEnum_01", "epm-eb-common")),
    BUSINESS_PLAN("2", new MultiLangEnumBridge("业务计划", "DimUseTypeEnum_02", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge desc;

    DimUseTypeEnum(String value, MultiLangEnumBridge desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc.loadKDString();
    }
}
