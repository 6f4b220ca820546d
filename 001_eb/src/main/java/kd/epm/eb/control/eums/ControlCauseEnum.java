/*
 * Codes the kind of over-budget cause as a string: "0" for PERMIT and "1" for BYOND.
 */
package kd.epm.eb.control.eums;

/**
 * 超预算的原因类别：允许超支（提示）、不允许超支
 */
public enum ControlCauseEnum {
    PERMIT("0"),
    BYOND("1");

    private final String number;

    ControlCauseEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
