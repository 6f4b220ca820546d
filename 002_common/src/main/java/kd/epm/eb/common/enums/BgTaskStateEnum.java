/*
 * Six budget-task states with localized names and string numbers that are neither contiguous nor
 * in declaration order (0, 7, 3, 5, 11, 9), so neither ordinal nor position maps to a number.
 */
package kd.epm.eb.common.enums;

/**
 * 预算任务（报表流程）状态
 */
public enum BgTaskStateEnum {
    UNPREPARED(new MultiLangEnumBridge("未编制", "BgTaskStateEnum_0", "epm-eb-common"), "0"),
    TEMPSAVE(new MultiLangEnumBridge("暂存", "BgTaskStateEnum_1", "epm-eb-common"), "7"),
    UNDERWAY(new MultiLangEnumBridge("进行中", "BgTaskStateEnum_2", "epm-eb-common"), "3"),
    COMPLETED(new MultiLangEnumBridge("已完成", "BgTaskStateEnum_3", "epm-eb-common"), "5"),
    INCOMPLETE(new MultiLangEnumBridge("未完成", "BgTaskStateEnum_4", "epm-eb-common"), "11"),
    READONLY(new MultiLangEnumBridge("只读", "BgTaskStateEnum_5", "epm-eb-common"), "9");

    private final MultiLangEnumBridge name;
    private final String number;

    BgTaskStateEnum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    /**
     * Exact string match: "11" gives INCOMPLETE, while "011", null or an unused number such as "1"
     * gives null.
     */
    public static BgTaskStateEnum getByNumber(String number) {
        for (BgTaskStateEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
