/*
 * Lists the four GL business field types: organization, account, period and custom dimension. Each
 * carries a preset number, the form key of the data model its members come from, and a further
 * field key. Static lookups map a field key or a number back to a constant. Two helpers return
 * localized display text for a type, loaded through `ResManager` with fixed resource ids in
 * "epm-eb-business".
 */
package kd.epm.eb.business.dataintegration.entity;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.StringUtils;

public enum GlBizFieldType {
    //核算组织
    ORG("org-preset", "bos_org_structure", "bd_accountingsys"),
    //科目编码
    ACCOUNT("account-preset", "bd_accountview", "bd_accounttable"),
    //期间
    PERIOD("period-preset", "bd_period", "bd_period_type"),
    //自定义维度
    DIMENSION("dimension-preset", "bd_asstacttype", "bd_asstacttype");

    /**
     * 字段类型number
     */
    private final String number;

    /**
     * 成员来源数据模型标识
     */
    private final String fieldFormKey;

    /**
     * 成员id字段
     */
    private final String fieldKey;

    GlBizFieldType(String number, String fieldFormKey, String fieldKey) {
        this.number = number;
        this.fieldFormKey = fieldFormKey;
        this.fieldKey = fieldKey;
    }

    public String getNumber() {
        return number;
    }

    public String getFieldFormKey() {
        return fieldFormKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * Scans the constants in declaration order and returns the first whose field key equals the
     * argument. For example, "bd_period_type" gives PERIOD. An unknown key, or null, matches
     * nothing and gives null.
     */
    public static GlBizFieldType getTypeByFieldKey(String fieldKey) {
        for (GlBizFieldType fieldType : values()) {
            if (fieldType.getFieldKey().equals(fieldKey)) {
                return fieldType;
            }
        }
        return null;
    }

    /**
     * Unlike `getTypeByFieldKey`, an unmatched number falls back to DIMENSION instead of null. For
     * example, "org-preset" gives ORG, while any number not among the four presets gives
     * DIMENSION.
     */
    public static GlBizFieldType getTypeByNumber(String number){
        for (GlBizFieldType fieldType : values()) {
            if (StringUtils.equals(fieldType.getNumber(), number)) {
                return fieldType;
            }
        }
        return DIMENSION;
    }

    /**
     * Accepts null and returns the generic text under resource id GlBizFieldType_1 for it. Each of
     * the four constants has its own case, so the default branch matches none of them.
     */
    public static String getObjNameByType(GlBizFieldType fieldType) {
        String name;
        if (fieldType == null) {
            name = ResManager.loadKDString("对象", "GlBizFieldType_1", "epm-eb-business");
        } else {
            switch (fieldType) {
                case ORG: {
                    name = ResManager.loadKDString("核算体系", "GlBizFieldType_2", "epm-eb-business");
                    break;
                }
                case ACCOUNT: {
                    name = ResManager.loadKDString("科目表", "GlBizFieldType_3", "epm-eb-business");
                    break;
                }
                case PERIOD: {
                    name = ResManager.loadKDString("会计期间类型", "GlBizFieldType_4", "epm-eb-business");
                    break;
                }
                case DIMENSION: {
                    name = ResManager.loadKDString("核算维度", "GlBizFieldType_5", "epm-eb-business");
                    break;
                }
                default: {
                    name = ResManager.loadKDString("对象", "GlBizFieldType_1", "epm-eb-business");
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Matches `getObjNameByType` except that ORG gets the accounting-organization text
     * (GlBizFieldType_6). The type must not be null, because a switch on a null enum throws
     * `NullPointerException`.
     */
    public static String getEntityTextByType(GlBizFieldType fieldType) {
        String name = null;
        switch (fieldType) {
            case ORG:
                name = ResManager.loadKDString("核算组织", "GlBizFieldType_6", "epm-eb-business");
                break;
            case ACCOUNT:
                name = ResManager.loadKDString("科目表", "GlBizFieldType_3", "epm-eb-business");
                break;
            case PERIOD:
                name = ResManager.loadKDString("会计期间类型", "GlBizFieldType_4", "epm-eb-business");
                break;
            case DIMENSION:
                name = ResManager.loadKDString("核算维度", "GlBizFieldType_5", "epm-eb-business");
                break;
            default:
                break;
        }

        return name;
    }
}
