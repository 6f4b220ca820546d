package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * How an indicator row gives its member of a dimension (memberentry.dimmembertype): a fixed member, a parameter
 * (page dimension or variable) or the member passed by a function.
 */
public enum DimMemberTypeEnum {

    MEMBER("1", new MultiLangEnumBridge("成员", "DimMemberTypeEnum_1", "epm-eb-common")),
    PARAM("2", new MultiLangEnumBridge("参数", "DimMemberTypeEnum_2", "epm-eb-common")),
    FUNCTION("3", new MultiLangEnumBridge("函数", "DimMemberTypeEnum_3", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    DimMemberTypeEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static DimMemberTypeEnum getByIndex(String index) {
        for (DimMemberTypeEnum type : values()) {
            if (type.index.equals(index)) {
                return type;
            }
        }
        return null;
    }
}
