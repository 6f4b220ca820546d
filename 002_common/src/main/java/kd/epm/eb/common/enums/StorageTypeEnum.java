/*
 * Storage types of a member (default inherit, stored, dynamic calculation and shared), keyed by
 * the strings "0" to "3", each with a localized name.
 */
package kd.epm.eb.common.enums;

/**
 * 成员存储类型
 */
public enum StorageTypeEnum {
    DEFAULT(new MultiLangEnumBridge("默认继承", "StorageTypeEnum_0", "epm-eb-common"), "0"),
    STORAGE(new MultiLangEnumBridge("存储", "StorageTypeEnum_1", "epm-eb-common"), "1"),
    DYNAMIC(new MultiLangEnumBridge("动态计算", "StorageTypeEnum_2", "epm-eb-common"), "2"),
    SHARE(new MultiLangEnumBridge("共享", "StorageTypeEnum_3", "epm-eb-common"), "3");

    private final MultiLangEnumBridge name;
    private final String oIndex;

    StorageTypeEnum(MultiLangEnumBridge name, String oIndex) {
        this.name = name;
        this.oIndex = oIndex;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getOIndex() {
        return oIndex;
    }

    public static StorageTypeEnum getByOIndex(String oIndex) {
        for (StorageTypeEnum e : values()) {
            // The constant's key is the receiver of equals, so a null or unknown key such as "4"
            // returns null instead of throwing.
            if (e.oIndex.equals(oIndex)) {
                return e;
            }
        }
        return null;
    }
}
