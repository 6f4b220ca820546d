/*
 * Maps each budget adjustment bill type to a localized display name and a string code, "1" or "2",
 * and resolves a code back to its constant.
 */
package kd.epm.eb.common.enums;

import kd.epm.eb.common.utils.StringUtils;

public enum EbAdjBillTypeEnum {

    adjust(getAdjust(), "1"),
    adjpst(getAdjpst(), "2"),

    ;

    private MultiLangEnumBridge name;
    private String number;

    private static MultiLangEnumBridge getAdjpst() {
        return new MultiLangEnumBridge("预算调剂单", "EbAdjBillTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAdjust() {
        return new MultiLangEnumBridge("预算调整单", "EbAdjBillTypeEnum_0", "epm-eb-common");
    }

    EbAdjBillTypeEnum(MultiLangEnumBridge name, String number){
        this.name = name;
        this.number = number;
    }

    public String getName(){
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    /**
     * Scans the constants in declaration order and returns null when no code matches, so callers
     * must handle an unknown code such as "3".
     */
    public static EbAdjBillTypeEnum getEnum(String number) {
        for(EbAdjBillTypeEnum value: EbAdjBillTypeEnum.values()) {
            if(StringUtils.equals(value.number, number)) {
                return value;
            }
        }
        return null;
    }
}
