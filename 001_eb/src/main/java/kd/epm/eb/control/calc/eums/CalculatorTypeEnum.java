/*
 * Lists the items a budget balance can be computed for. Each has a lowercase number that
 * getByNumber resolves, and a flag that marks the items warning rules use.
 */
package kd.epm.eb.control.calc.eums;

import java.util.Arrays;
import java.util.List;

/**
 * 预算余额的计算项：预算数、占用、执行、可用余额、执行率、时间进度
 */
public enum CalculatorTypeEnum {
    BUDGET("budget", false),
    OCCUPATION("occupation", false),
    EXECUTE("execute", false),
    BALANCE("balance", false),
    RATE("rate", true),
    TIME_PLAN("timeplan", true);

    private final String number;

    private final boolean warning;

    CalculatorTypeEnum(String number, boolean warning) {
        this.number = number;
        this.warning = warning;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 预警规则使用的计算项
     */
    public static List<CalculatorTypeEnum> getWaringTypes() {
        // Hard-coded to the two items whose warning flag is true; Arrays.asList makes the returned
        // list fixed-size.
        return Arrays.asList(RATE, TIME_PLAN);
    }

    public boolean isWarning() {
        return warning;
    }

    /**
     * The match ignores case; an unknown or null number returns null.
     */
    public static CalculatorTypeEnum getByNumber(String number) {
        for (CalculatorTypeEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }
}
