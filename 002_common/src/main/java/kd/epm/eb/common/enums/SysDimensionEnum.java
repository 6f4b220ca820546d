/*
 * Table of the preset system dimensions, where each row gives the localized name, the dimension
 * number, a short number, the member-tree entity and the member table. Lookups by number or by
 * short number scan the constants in declaration order and return null on empty or unknown input.
 * getMemberTreemodelByNumber builds on getEnumByNumber and falls back to the shared user-defined
 * tree entity for any number outside the table. include reports whether a number is in the table,
 * with optional case folding.
 */
package kd.epm.eb.common.enums;

import kd.epm.eb.common.utils.StringUtils;

/**
 * 系统预置维度：编码、简码、成员树实体和成员表。
 */
public enum SysDimensionEnum {
    Entity(new MultiLangEnumBridge("组织", "SysDimensionEnum_0", "epm-eb-common"), "Entity", "ENT", "epm_entitymembertree", "t_eb_structofent"),
    Account(new MultiLangEnumBridge("科目", "SysDimensionEnum_1", "epm-eb-common"), "Account", "ACC", "epm_accountmembertree", "t_eb_structofaccount"),
    Period(new MultiLangEnumBridge("期间", "SysDimensionEnum_2", "epm-eb-common"), "Period", "P", "epm_periodmembertree", "t_eb_structofperiod"),
    BudgetPeriod(new MultiLangEnumBridge("预算期间", "SysDimensionEnum_3", "epm-eb-common"), "BudgetPeriod", "BP", "epm_bperiodmembertree", "t_eb_structofbperiod"),
    ChangeType(new MultiLangEnumBridge("变动类型", "SysDimensionEnum_4", "epm-eb-common"), "ChangeType", "CT", "epm_changetypemembertree", "t_eb_structofchangetype"),
    DataType(new MultiLangEnumBridge("数据类型", "SysDimensionEnum_5", "epm-eb-common"), "DataType", "DT", "epm_datatypemembertree", "t_eb_structofdatatype"),
    Version(new MultiLangEnumBridge("版本", "SysDimensionEnum_6", "epm-eb-common"), "Version", "V", "epm_versionmembertree", "t_eb_structofversion"),
    Currency(new MultiLangEnumBridge("币种", "SysDimensionEnum_7", "epm-eb-common"), "Currency", "C", "epm_currencymembertree", "t_eb_structofcurrency"),
    AuditTrail(new MultiLangEnumBridge("审计线索", "SysDimensionEnum_8", "epm-eb-common"), "AuditTrail", "AT", "epm_audittrialmembertree", "t_eb_structofaudittrail"),
    InternalCompany(new MultiLangEnumBridge("往来组织", "SysDimensionEnum_9", "epm-eb-common"), "InternalCompany", "IC", "epm_icmembertree", "t_eb_structofic"),
    Metric(new MultiLangEnumBridge("度量", "SysDimensionEnum_10", "epm-eb-common"), "Metric", "MET", "epm_metricmembertree", "t_eb_structofmetric"),
    Scenario(new MultiLangEnumBridge("情景", "SysDimensionEnum_11", "epm-eb-common"), "Scenario", "S", "epm_scenariomembertree", "t_eb_structofscenario");

    /** 自定义维度的成员树实体 */
    public static final String USER_DEFINED_TREEMODEL = "epm_userdefinedmembertree";
    /**
     * Member table of user-defined dimensions, the counterpart of USER_DEFINED_TREEMODEL; none of
     * the methods here return it.
     */
    public static final String USER_DEFINED_TREETABLE = "t_eb_structofextend";

    private final MultiLangEnumBridge chineseName;
    private final String number;
    private final String shortNumber;
    private final String memberTreemodel;
    private final String memberTreetable;

    SysDimensionEnum(MultiLangEnumBridge chineseName, String number, String shortNumber, String memberTreemodel,
            String memberTreetable) {
        this.chineseName = chineseName;
        this.number = number;
        this.shortNumber = shortNumber;
        this.memberTreemodel = memberTreemodel;
        this.memberTreetable = memberTreetable;
    }

    public String getChineseName() {
        return chineseName.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getMemberTreetable() {
        return memberTreetable;
    }

    public static SysDimensionEnum getEnumByNumber(String number) {
        // Empty input is rejected before the scan. The match is case-sensitive, so "entity" finds
        // nothing here, while include with ignoreCase true would accept it.
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        for (SysDimensionEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    public static SysDimensionEnum getEnumByShortNumber(String shortNumber) {
        // Short numbers differ in length, for example "P" for Period and "BP" for BudgetPeriod,
        // and equals compares whole strings, so "P" never matches BudgetPeriod.
        if (StringUtils.isEmpty(shortNumber)) {
            return null;
        }
        for (SysDimensionEnum e : values()) {
            if (e.shortNumber.equals(shortNumber)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 维度的成员树实体，自定义维度返回自定义成员树
     */
    public static String getMemberTreemodelByNumber(String number) {
        SysDimensionEnum e = getEnumByNumber(number);
        // Any number getEnumByNumber cannot resolve counts as a user-defined dimension: "Account"
        // gives epm_accountmembertree, while an unknown number gives epm_userdefinedmembertree.
        return e == null ? USER_DEFINED_TREEMODEL : e.getMemberTreemodel();
    }

    /**
     * 是否为系统维度
     *
     * @param number     维度编码
     * @param ignoreCase 是否忽略大小写
     */
    public static boolean include(String number, boolean ignoreCase) {
        if (StringUtils.isEmpty(number)) {
            return false;
        }
        for (SysDimensionEnum e : values()) {
            // With ignoreCase true, "ACCOUNT" matches Account; with false, only the exact
            // "Account" does.
            if (ignoreCase ? e.number.equalsIgnoreCase(number) : e.number.equals(number)) {
                return true;
            }
        }
        return false;
    }
}
