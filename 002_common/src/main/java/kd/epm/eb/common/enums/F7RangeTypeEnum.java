/*
 * Range choices of the member F7 drop-down, with integer indexes 0 to 3.
 */
package kd.epm.eb.common.enums;

/**
 * 成员F7的范围下拉类型
 */
public enum F7RangeTypeEnum {
    ALL(0),
    MINI(1),
    CUSTOMIZE(2),
    DEFAULT(3);

    private final int index;

    F7RangeTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** 按序号取类型，无法识别时为默认 */
    public static F7RangeTypeEnum indexOf(int index) {
        for (F7RangeTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        // Any index outside 0 to 3, such as -1 or 4, falls back to DEFAULT instead of null, so
        // callers need no null check.
        return DEFAULT;
    }
}
