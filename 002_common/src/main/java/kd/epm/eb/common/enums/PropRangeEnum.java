/*
 * Lists the member ranges for a property, each with a localized name, a number string and an
 * integer index of 300, 310 or 320. It offers lookups by name, by index as an int or as text, and
 * by number, and every lookup returns null when nothing matches.
 */
package kd.epm.eb.common.enums;

import kd.epm.eb.common.utils.StringUtils;

public enum PropRangeEnum {
    PROP_DETAIL(new MultiLangEnumBridge("仅明细成员","RangeEnum_19","epm-eb-common"),"PropDetail",300),
    PROP_NOT_DETAIL(new MultiLangEnumBridge("仅非明细成员","RangeEnum_20","epm-eb-common"),"PropNotDetail",310),
    PROP_ALL(new MultiLangEnumBridge("所有成员","RangeEnum_21","epm-eb-common"),"PropAll",320);

    private final MultiLangEnumBridge bridge;
    private final String number;
    private final int index;

    PropRangeEnum(MultiLangEnumBridge bridge, String number, int index) {
        this.bridge = bridge;
        this.number = number;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public int getIndex(){
        return index;
    }

    public String getNumber(){return number;}

    public static PropRangeEnum getRangeByName(String name) {
        for (PropRangeEnum r : values()) {
            // Matches against the text that loadKDString returns at call time, so a name matches
            // only when it is the same text that call produces.
            if (r.bridge.loadKDString().equals(name)) {
                return r;
            }
        }
        return null;
    }

    public static PropRangeEnum getRangeByVal(int val) {
        for (PropRangeEnum r : values()) {
            if (r.index == val) {
                return r;
            }
        }
        return null;
    }

    public static PropRangeEnum getRangeByVal(String val) {
        if (StringUtils.isEmpty(val)) {
            return null;
        }
        try {
            // Parses the text first: "310" gives PROP_NOT_DETAIL, while "abc" throws
            // NumberFormatException, which the catch turns into null.
            int _val = Integer.parseInt(val);
            for (PropRangeEnum r : values()) {
                if (r.index == _val) {
                    return r;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static PropRangeEnum getRangeByNumber(String number) {
        for (PropRangeEnum r : values()) {
            if (r.number.equals(number)) {
                return r;
            }
        }
        return null;
    }
}
