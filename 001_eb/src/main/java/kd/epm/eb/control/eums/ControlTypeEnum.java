/*
 * Pairs each control type with an integer index and a text number; getByIndex maps an index back
 * to its type.
 */
package kd.epm.eb.control.eums;

/**
 * 控制类型：预占、执行、不控制
 */
public enum ControlTypeEnum {
    OCCUPATION(0, "Occupation"),
    EXECUTE(1, "Execute"),
    NOTCONTROL(2, "NotControl");

    private final int index;
    private final String number;

    ControlTypeEnum(int index, String number) {
        this.index = index;
        this.number = number;
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Any index other than 0, 1 or 2 falls back to NOTCONTROL rather than null.
     */
    public static ControlTypeEnum getByIndex(int index) {
        for (ControlTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return NOTCONTROL;
    }
}
