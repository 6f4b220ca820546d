/*
 * Codes a control outcome as a string: "0" for BEYOND and "1" for PASS.
 */
package kd.epm.eb.control.eums;

/**
 * 控制结果：超预算、通过
 */
public enum ControlResultEnum {
    BEYOND("0"),
    PASS("1");

    private final String number;

    ControlResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
