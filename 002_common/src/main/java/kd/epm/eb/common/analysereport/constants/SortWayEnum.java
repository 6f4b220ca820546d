package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Sort mode of an ORDER function: none, by an indicator ascending/descending, or by a judge condition.
 */
public enum SortWayEnum {

    NULL("0", new MultiLangEnumBridge("不排序", "SortWayEnum_0", "epm-eb-common")),
    UP("1", new MultiLangEnumBridge("升序", "SortWayEnum_1", "epm-eb-common")),
    DOWN("2", new MultiLangEnumBridge("降序", "SortWayEnum_2", "epm-eb-common")),
    CONDITIONUP("3", new MultiLangEnumBridge("条件判断升序", "SortWayEnum_3", "epm-eb-common")),
    CONDITIONDOWN("4", new MultiLangEnumBridge("条件判断降序", "SortWayEnum_4", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    SortWayEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The sort mode of a stored value; an empty or unknown value means no sorting.
     */
    public static SortWayEnum getSortWayByVal(String value) {
        for (SortWayEnum sortWay : values()) {
            if (sortWay.value.equals(value)) {
                return sortWay;
            }
        }
        return NULL;
    }
}
