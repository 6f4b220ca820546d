/*
 * Permission kinds stored as bit flags in one byte, each with a localized name. hasPerm and
 * setPermValue test and change a single bit, and isSatisfied applies the rule that a higher
 * permission implies the lower ones.
 */
package kd.epm.eb.common.permission.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 维度成员权限类型，按位存储在一个字节中
 */
public enum DimMembPermType {
    READ(new MultiLangEnumBridge("查看", "DimMembPermType_0", "epm-eb-common"), (byte) 1),
    WRITE(new MultiLangEnumBridge("编辑", "DimMembPermType_1", "epm-eb-common"), (byte) 2),
    MANAGER(new MultiLangEnumBridge("管理", "DimMembPermType_2", "epm-eb-common"), (byte) 4),
    /** 权限扩展到下级成员 */
    DATAPERMEXTENDS(new MultiLangEnumBridge("包含下级", "DimMembPermType_3", "epm-eb-common"), (byte) 8);

    private final MultiLangEnumBridge name;
    private final byte bit;

    DimMembPermType(MultiLangEnumBridge name, byte bit) {
        this.name = name;
        this.bit = bit;
    }

    public String getName() {
        return name.loadKDString();
    }

    public byte getBit() {
        return bit;
    }

    /** 权限值中是否有本权限 */
    public boolean hasPerm(byte permValue) {
        return (permValue & bit) != 0;
    }

    /** 设置或清除本权限位 */
    public byte setPermValue(byte permValue, boolean has) {
        // Example: setting WRITE (2) on value 1 gives 3, and clearing it from 3 gives 1; the other
        // bits are kept.
        return has ? (byte) (permValue | bit) : (byte) (permValue & ~bit);
    }

    /**
     * 权限值是否满足本权限：管理包含编辑和查看，编辑包含查看
     */
    public boolean isSatisfied(byte permValue) {
        switch (this) {
            case READ:
                return READ.hasPerm(permValue) || WRITE.hasPerm(permValue) || MANAGER.hasPerm(permValue);
            case WRITE:
                return WRITE.hasPerm(permValue) || MANAGER.hasPerm(permValue);
            // MANAGER and DATAPERMEXTENDS are satisfied only by their own bit.
            default:
                return hasPerm(permValue);
        }
    }
}
