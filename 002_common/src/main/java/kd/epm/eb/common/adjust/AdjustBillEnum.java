/*
 * Lists the two kinds of adjustment bill, each with a code string and a MultiLangEnumBridge built
 * from default Chinese text, a resource key and the "epm-eb-common" project. getName hands back
 * the bridge, not loaded text, so callers choose when to load it.
 */
package kd.epm.eb.common.adjust;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @description 调整单枚举类型
 */

public enum AdjustBillEnum {

    EXPENSE("expense", getExpenseBudget()),
    OVERALL("overall", getOverallBudget());

    private String code;
    private MultiLangEnumBridge name;

    AdjustBillEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    private static MultiLangEnumBridge getExpenseBudget() {
        return new MultiLangEnumBridge("费用预算", "AdjustBillEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOverallBudget() {
        return new MultiLangEnumBridge("全面预算", "AdjustBillEnum_1", "epm-eb-common");
    }
}
