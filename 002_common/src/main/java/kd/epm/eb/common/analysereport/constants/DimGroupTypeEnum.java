package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Kind of an indicator (dimension group, eb_dimcombinationentity.dimgrouptype): read from the cube or computed
 * by a formula over other indicators.
 */
public enum DimGroupTypeEnum {

    NUMBER("1", new MultiLangEnumBridge("数值", "DimGroupTypeEnum_1", "epm-eb-common")),
    FORMULA("2", new MultiLangEnumBridge("公式", "DimGroupTypeEnum_2", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    DimGroupTypeEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static DimGroupTypeEnum getByIndex(String index) {
        for (DimGroupTypeEnum type : values()) {
            if (type.index.equals(index)) {
                return type;
            }
        }
        return null;
    }
}
