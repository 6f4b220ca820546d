/*
 * Seven aggregation methods for rule data fetching, each with a localized name and an int index
 * that equals its ordinal, 0 to 6.
 */
package kd.epm.eb.common.enums;

/**
 * 规则取数的汇总方式
 */
public enum AggType {
    SUM(new MultiLangEnumBridge("求和", "AggType_0", "epm-eb-common"), 0),
    AVG(new MultiLangEnumBridge("平均（不含空值）", "AggType_1", "epm-eb-common"), 1),
    AVGINCLUDEEMPTY(new MultiLangEnumBridge("平均（含空值）", "AggType_2", "epm-eb-common"), 2),
    MAX(new MultiLangEnumBridge("最大值", "AggType_3", "epm-eb-common"), 3),
    MIN(new MultiLangEnumBridge("最小值", "AggType_4", "epm-eb-common"), 4),
    NPV(new MultiLangEnumBridge("净现值", "AggType_5", "epm-eb-common"), 5),
    IRR(new MultiLangEnumBridge("内部收益率", "AggType_6", "epm-eb-common"), 6);

    private final MultiLangEnumBridge name;
    private final int index;

    AggType(MultiLangEnumBridge name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getIndex() {
        return index;
    }

    /**
     * Linear scan by index: 2 gives AVGINCLUDEEMPTY and 6 gives IRR, while anything outside 0 to 6
     * gives null instead of throwing.
     */
    public static AggType getByIndex(int index) {
        for (AggType e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }
}
