/*
 * Scope a dimension-combination relation applies to, either the whole model ("1") or one business
 * model ("2"), each with a name localized on every getName call.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 维度组合关系的影响范围
 */
public enum DimRelationScope {
    MODEL(new MultiLangEnumBridge("体系", "DimRelationScope_0", "epm-eb-common"), "1"),
    BIZMODEL(new MultiLangEnumBridge("业务模型", "DimRelationScope_1", "epm-eb-common"), "2");

    private final MultiLangEnumBridge name;
    private final String index;

    DimRelationScope(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }
}
