/*
 * Where a dimension member comes from (preset, custom, base data, invisible base data or analysis
 * view), keyed by the index strings "1" to "5", each with a localized name resolved at call time.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 成员来源
 */
public enum MemberSourceEnum {
    PRESET(new MultiLangEnumBridge("预置", "MemberSourceEnum_0", "epm-eb-common"), "1"),
    CUSTOM(new MultiLangEnumBridge("自定义", "MemberSourceEnum_1", "epm-eb-common"), "2"),
    COSMIC(new MultiLangEnumBridge("基础资料", "MemberSourceEnum_2", "epm-eb-common"), "3"),
    COSMIC_INVISIBLE(new MultiLangEnumBridge("基础资料（不可见）", "MemberSourceEnum_3", "epm-eb-common"), "4"),
    ANALYZE_VIEW(new MultiLangEnumBridge("分析视图", "MemberSourceEnum_4", "epm-eb-common"), "5");

    private final MultiLangEnumBridge name;
    private final String index;

    MemberSourceEnum(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    public static MemberSourceEnum getByIndex(String index) {
        for (MemberSourceEnum e : values()) {
            // No null check precedes the scan, but equals is called on the constant's index, so a
            // null argument or an unknown one such as "6" returns null rather than throwing.
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
