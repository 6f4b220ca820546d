/*
 * Three application scenarios for data-type members, each pairing a localized name with a
 * lowercase number string such as "rollbudget". Only getters exist, so callers compare getNumber()
 * themselves.
 */
package kd.epm.eb.common.enums;

/**
 * 数据类型成员的应用场景
 */
public enum ApplicationScenarioEnum {
    BUDGET(new MultiLangEnumBridge("预算", "ApplicationScenarioEnum_0", "epm-eb-common"), "budget"),
    ROLLBUDGET(new MultiLangEnumBridge("滚动预算", "ApplicationScenarioEnum_1", "epm-eb-common"), "rollbudget"),
    FORECAST(new MultiLangEnumBridge("预测", "ApplicationScenarioEnum_2", "epm-eb-common"), "forecast");

    private final MultiLangEnumBridge name;
    private final String number;

    ApplicationScenarioEnum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }
}
