/*
 * Ways a member rolls up, each keyed by a one-character sign and carrying a localized name.
 */
package kd.epm.eb.common.enums;

/**
 * 成员汇总方式
 */
public enum AggOprtEnum {
    ADD(new MultiLangEnumBridge("加", "AggOprtEnum_0", "epm-eb-common"), "+"),
    SUBSTRACT(new MultiLangEnumBridge("减", "AggOprtEnum_1", "epm-eb-common"), "-"),
    SKIP(new MultiLangEnumBridge("忽略", "AggOprtEnum_2", "epm-eb-common"), "~");

    private final MultiLangEnumBridge name;
    private final String sign;

    AggOprtEnum(MultiLangEnumBridge name, String sign) {
        this.name = name;
        this.sign = sign;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getSign() {
        return sign;
    }

    /**
     * Exact match on the sign: "-" gives SUBSTRACT, while null, " + " or any other text gives
     * null.
     */
    public static AggOprtEnum getBySign(String sign) {
        for (AggOprtEnum e : values()) {
            if (e.sign.equals(sign)) {
                return e;
            }
        }
        return null;
    }
}
