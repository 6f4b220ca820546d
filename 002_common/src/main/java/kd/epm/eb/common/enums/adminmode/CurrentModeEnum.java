/*
 * Defines the two working modes, each with a string code and a localized label, plus EMPTYMODE,
 * whose code and label are both null.
 */
package kd.epm.eb.common.enums.adminmode;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum CurrentModeEnum {
    NORMAL( "1", getNormal()),
    ADMIN( "2", getAdmin()),
    EMPTYMODE(null,null),;

    private String index;

    private MultiLangEnumBridge desc;

    CurrentModeEnum(String index, MultiLangEnumBridge desc) {
        this.index = index;
        this.desc = desc;
    }

    private static MultiLangEnumBridge getNormal() {
        //编制模式
        return new MultiLangEnumBridge("编制模式", "CurrentModeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAdmin() {
        //管理员模式
        return new MultiLangEnumBridge("管理员模式", "CurrentModeEnum_1", "epm-eb-common");
    }

    public String getIndex() {
        return index;
    }

    /**
     * Resolves the label through loadKDString on every call rather than caching the text.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

}
