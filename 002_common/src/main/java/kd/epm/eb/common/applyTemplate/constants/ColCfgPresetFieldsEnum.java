/*
 * Fixed list of the preset property fields of a column configuration, each pairing the stored
 * field key with a translatable label.
 */
package kd.epm.eb.common.applyTemplate.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Preset property fields of a column configuration (eb_applytemplate_colcfg).
 */
public enum ColCfgPresetFieldsEnum {

    EDIT_TYPE("edittype", new MultiLangEnumBridge("编辑类型", "ColCfgPresetFieldsEnum_01", "epm-eb-common")),
    AGGREGATE("aggregate", new MultiLangEnumBridge("是否聚合", "ColCfgPresetFieldsEnum_02", "epm-eb-common")),
    SUMMARY_DISPLAY("summarydisplay", new MultiLangEnumBridge("合计行显示", "ColCfgPresetFieldsEnum_03", "epm-eb-common"));

    private final String key;
    private final MultiLangEnumBridge desc;

    ColCfgPresetFieldsEnum(String key, MultiLangEnumBridge desc) {
        this.key = key;
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    /**
     * The bridge is asked for the text on every call rather than the label being stored once as a
     * string.
     */
    public String getDesc() {
        return desc.loadKDString();
    }
}
