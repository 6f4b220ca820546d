/*
 * Two balance directions, each pairing a localized name loaded through MultiLangEnumBridge with a
 * signed index of 1 or -1.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 科目余额方向：借 1，贷 -1
 */
public enum AccountDirectionEnum {
    DEBIT(new MultiLangEnumBridge("借", "AccountDirectionEnum_0", "epm-eb-common"), 1),
    CREDIT(new MultiLangEnumBridge("贷", "AccountDirectionEnum_1", "epm-eb-common"), -1);

    private final MultiLangEnumBridge name;
    private final int index;

    AccountDirectionEnum(MultiLangEnumBridge name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getIndex() {
        return index;
    }

    /** 按方向值（"1"/"-1"）取枚举，无法识别时返回 null */
    public static AccountDirectionEnum getByValue(String value) {
        if (value == null) {
            return null;
        }
        for (AccountDirectionEnum e : values()) {
            // The input is trimmed and compared with the index printed as text, so " -1 " gives
            // CREDIT, while "+1" or "1.0" match nothing and return null.
            if (String.valueOf(e.index).equals(value.trim())) {
                return e;
            }
        }
        return null;
    }
}
