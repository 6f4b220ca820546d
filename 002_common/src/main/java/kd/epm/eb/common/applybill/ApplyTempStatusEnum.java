/*
 * Lists the save states of an apply template, each with an integer value and a localized name. The
 * states are save 0, publish 1 and pre-publish 2. getEnumByValue resolves a state from the string
 * form of its value.
 */
package kd.epm.eb.common.applybill;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ApplyTempStatusEnum {
    SAVE( 0,getSave()),
    PUBLISH(1,getPublish()),
    PREPUBLISH( 2,getPrePublish());

    private int value;
    private MultiLangEnumBridge name;

     ApplyTempStatusEnum(int value, MultiLangEnumBridge name) {
        this.name = name;
        this.value = value;
    }

    private static MultiLangEnumBridge getSave() {
        return new MultiLangEnumBridge("保存", "ApplyTempStatusEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPublish() {
        return new MultiLangEnumBridge("发布", "ApplyTempStatusEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPrePublish() {
        return new MultiLangEnumBridge("预发布", "ApplyTempStatusEnum_2", "epm-eb-common");
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Matches by comparing the value as a decimal string, so "1" gives PUBLISH. "01", " 1", null
     * or any unknown text give null, which callers must handle.
     */
    public static ApplyTempStatusEnum getEnumByValue(String value) {
        for (ApplyTempStatusEnum statusEnum : ApplyTempStatusEnum.values()) {
            if (String.valueOf(statusEnum.getValue()).equals(value)) {
                return statusEnum;
            }
        }
        return null;
    }
}
