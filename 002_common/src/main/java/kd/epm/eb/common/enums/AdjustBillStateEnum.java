/*
 * Four adjustment-bill states, each with a localized name and a one-letter code. The codes do not
 * follow declaration order (AUDITING is "D", AUDIT is "C"), so compare getShortNumber() rather
 * than ordinal or letter order. No lookup from a code exists here.
 */
package kd.epm.eb.common.enums;

/**
 * 调整单状态
 */
public enum AdjustBillStateEnum {
    SAVE(new MultiLangEnumBridge("暂存", "AdjustBillStateEnum_0", "epm-eb-common"), "A"),
    SUBMIT(new MultiLangEnumBridge("已提交", "AdjustBillStateEnum_1", "epm-eb-common"), "B"),
    AUDITING(new MultiLangEnumBridge("审核中", "AdjustBillStateEnum_2", "epm-eb-common"), "D"),
    AUDIT(new MultiLangEnumBridge("已审核", "AdjustBillStateEnum_3", "epm-eb-common"), "C");

    private final MultiLangEnumBridge name;
    private final String shortNumber;

    AdjustBillStateEnum(MultiLangEnumBridge name, String shortNumber) {
        this.name = name;
        this.shortNumber = shortNumber;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
