/*
 * Four uses of an audit-trail member, each with a localized name and a one-digit code from "1" to
 * "4" in declaration order.
 */
package kd.epm.eb.common.enums;

/**
 * 审计线索成员用途
 */
public enum AuditTrailUseEnum {
    REPORT_EDIT(new MultiLangEnumBridge("报表编制", "AuditTrailUseEnum_0", "epm-eb-common"), "1"),
    DECOMPOSE(new MultiLangEnumBridge("预算分解", "AuditTrailUseEnum_1", "epm-eb-common"), "2"),
    ADJUST(new MultiLangEnumBridge("预算调整", "AuditTrailUseEnum_2", "epm-eb-common"), "3"),
    OTHER(new MultiLangEnumBridge("其他", "AuditTrailUseEnum_3", "epm-eb-common"), "4");

    private final MultiLangEnumBridge name;
    private final String code;

    AuditTrailUseEnum(MultiLangEnumBridge name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getCode() {
        return code;
    }

    /**
     * Null returns null before the scan. Otherwise the match is exact and untrimmed, so "3" gives
     * ADJUST, but " 3" or "5" gives null.
     */
    public static AuditTrailUseEnum loadAuditTrailUseEnumByCode(String code) {
        if (code == null) {
            return null;
        }
        for (AuditTrailUseEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
