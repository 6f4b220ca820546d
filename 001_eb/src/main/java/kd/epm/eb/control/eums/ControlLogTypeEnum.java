/*
 * Names the detail kinds of a control log, each paired with a lowercase number that getNumber
 * returns.
 */
package kd.epm.eb.control.eums;

/**
 * 控制过程日志的明细类型
 */
public enum ControlLogTypeEnum {
    CONTROLRESULT("controlresult"),
    CONTROLPARAM("controlparam"),
    CONTROLRECORD("controlrecord"),
    BALANCE("balance");

    private final String number;

    ControlLogTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
