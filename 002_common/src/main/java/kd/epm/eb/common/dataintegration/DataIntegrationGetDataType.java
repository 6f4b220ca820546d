/*
 * Defines the catalogue of balance and quantity value kinds that a data integration can read. Each
 * constant pairs a string code with a period scope, two localized titles, an optional localized
 * description and a formula over bracketed source field names. Callers turn a stored code into a
 * constant with getEnum, then read the titles for display and getFormula for the expression to
 * evaluate, and use the three period predicates to decide where the kind applies. Every localized
 * text is built once per constant during enum initialization, by private factory methods that each
 * return a new MultiLangEnumBridge tagged with epm-eb-common. Derived kinds such as period or year
 * totals carry a formula that combines several raw fields instead of naming a single one.
 */
package kd.epm.eb.common.dataintegration;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 数据集 取值类型
 */
public enum DataIntegrationGetDataType {

    /**
     * 期初余额取值选项
     */
    BEGIN_FOR("1", 1, getBeginForGLTitle(), getBeginForEbTitle(), getNullName(),
            "[\"beginfor\"]"),

    /**
     * 本期发生借方取值选项
     */
    DEBIT_FOR("2", 3, getDebitForGLTitle(), getDebitForEbTitle(), getNullName(),
            "[\"debitfor\"]"),

    /**
     * 本期发生贷方取值选项
     */
    CREDIT_FOR("3", 3, getCreditForGLTitle(), getCreditForEbTitle(), getNullName(),
            "[\"creditfor\"]"),
    /**
     * 本期发生额
     */
    PERIOD_OCCUR_FOR("4", 3, getNullName(), getPeriodOccurForEbTitle(), getPeriodOccurForDescription(),
            "([\"debitfor\"]-[\"creditfor\"])*[\"att\"]"),
    /**
     * 本年累计借方取值选项
     */
    YEAR_DEBIT_FOR("5", 2, getYearDebitForGLTitle(), getYearDebitForEbTitle(), getNullName(),
            "[\"yeardebitfor\"]"),
    /**
     * 本年累计贷方取值选项
     */
    YEAR_CREDIT_FOR("6", 2, getYearCreditForGLTitle(), getYearCreditForEbTitle(), getNullName(),
            "[\"yearcreditfor\"]"),
    /**
     * 本年累计发生额
     */
    YEAR_COUNT_FOR("7", 2, getNullName(), getYearCountForEbTitle(), getYearCountForDescription(),
            "([\"yeardebitfor\"]-[\"yearcreditfor\"])*[\"att\"]"),
    /**
     * 期末余额
     */
    END_FOR("8", 2, getEndForGLTitle(), getEndForEbTitle(), getNullName(),
            "[\"endfor\"]"),
    /**
     * 年初余额
     */
    END_COUNT_FOR("9", 2, getNullName(), getEndCountForEbTitle(), getEndCountForDescription(),
            "[\"endfor\"]-([\"yeardebitfor\"]-[\"yearcreditfor\"])*[\"att\"]"),
    /**
     * 本位币期初余额取值选项
     */
    BEGIN_LOCAL("10", 1, getBeginLocalGLTitle(), getBeginLocalEbTitle(), getNullName(),
            "[\"beginlocal\"]"),
    /**
     * 本位币本期借方取值选项
     */
    DEBIT_LOCAL("11", 3, getDebitLocalGLTitle(), getDebitLocalEbTitle(), getNullName(),
            "[\"debitlocal\"]"),
    /**
     * 本位币本期贷方取值选项
     */
    CREDIT_LOCAL("12", 3, getCreditLocalGLTitle(), getCreditLocalEbTitle(), getNullName(),
            "[\"creditlocal\"]"),
    /**
     * 本位币本期发生额
     */
    PERIOD_LOCAL("13", 3, getNullName(), getPeriodLocalEbTitle(), getPeriodLocalDescription(),
            "([\"debitlocal\"]-[\"creditlocal\"])*[\"att\"]"),
    /**
     * 本位币本年累计借方取值选项
     */
    YEAR_DEBIT_LOCAL("14", 2, getYearDebitLocalGLTitle(), getYearDebitLocalEbTitle(), getNullName(),
            "[\"yeardebitlocal\"]"),
    /**
     * 本位币本年累计贷方取值选项
     */
    YEAR_CREDIT_LOCAL("15", 2, getYearCreditLocalGLTitle(), getYearCreditLocalEbTitle(), getNullName(),
            "[\"yearcreditlocal\"]"),
    /**
     * 本位币本年累计发生额
     */
    YEAR_CREDIT_LOCAL_FOR("17", 2, getNullName(), getYearCreditLocalForEbTitle(), getYearCreditLocalForDescription(),
            "([\"yeardebitlocal\"]-[\"yearcreditlocal\"])*[\"att\"]"),
    /**
     * 本位币期末余额
     */
    END_LOCAL_FOR("18", 2, getEndLocalForGLTitle(), getEndLocalForEbTitle(), getNullName(),
            "[\"endlocal\"]"),
    /**
     * 本位币年初余额
     */
    BEGIN_LOCAL_FOR("19", 2, getNullName(), getBeginLocalForEbTitle(), getBeginLocalForDescription(),
            "[\"endlocal\"]-([\"yeardebitlocal\"]-[\"yearcreditlocal\"])*[\"att\"]"),

    /**
     * 期初数量
     */
    BEGIN_TY("20", 1, getBeginQtyGLTitle(), getBeginQtyEbTitle(), getNullName(),
            "[\"beginqty\"]"),
    /**
     * 本期借方数量
     */
    BEGIN_OTY("21", 3, getBeginOtyGLTitle(), getBeginOtyEbTitle(), getBeginOtyDescription(),
            "[\"debitqty\"]"),

    /**
     * 本期贷方数量
     */
    CREDIT_ATY("22", 3, getCreditAtyGLTitle(), getCreditAtyEbTitle(), getCreditAtyDescription(),
            "[\"creditqty\"]"),
    /**
     * 本年借方数量
     */
    YEAR_DEBIT_ATY("23", 2, getYearDebitAtyGLTitle(), getYearDebitAtyEbTitle(), getYearDebitAtyDescription(),
            "[\"yeardebitqty\"]"),
    /**
     * 本年贷方数量
     */
    YEAR_CREDIT_ATY("24", 2, getYearCreditAtyGLTitle(), getYearCreditAtyEbTitle(), getYearCreditAtyDescription(),
            "[\"yearcreditqty\"]"),
    /**
     * 期末数量
     */
    END_ATY("25", 2, getEndAtyGLTitle(), getEndAtyEbTitle(), getNullName(),
            "[\"endqty\"]");

    /**
     * Stable code that getEnum matches against. Codes run from 1 to 25 but skip 16, so
     * getEnum("16") returns null.
     */
    private final String val;
    /**
     * Period scope code, read only by the three predicates at the end. It is 1 for BEGIN_FOR,
     * BEGIN_LOCAL and BEGIN_TY, 2 for the year-to-date, end and year-opening kinds, and 3 for the
     * current-period debit, credit and net kinds, including BEGIN_OTY.
     */
    private final int periodType;
    /**
     * The six constants that pass getNullName here are exactly the ones whose formula combines
     * several fields; every single-field kind has a real title.
     */
    private final MultiLangEnumBridge GLTitle;
    private final MultiLangEnumBridge ebTitle;
    /**
     * Composite kinds explain their formula here, and the four debit and credit quantity kinds say
     * which side is counted. BEGIN_TY, END_ATY and the single-field amount kinds pass getNullName.
     */
    private final MultiLangEnumBridge description;
    /**
     * Quoted field names in square brackets, joined by arithmetic. Composite formulas multiply a
     * debit-minus-credit difference by ["att"], which the descriptions define as 1 for
     * debit-balance accounts and -1 for credit-balance accounts.
     */
    private final String formula;

    /**
     * Stores the arguments as given. The factory calls in each constant run once during enum
     * initialization, so each constant keeps its own bridge instances.
     */
    DataIntegrationGetDataType(String val, int periodType, MultiLangEnumBridge GLTitle, MultiLangEnumBridge ebTitle,
                               MultiLangEnumBridge description, String formula) {
        this.val = val;
        this.periodType = periodType;
        this.GLTitle = GLTitle;
        this.ebTitle = ebTitle;
        this.description = description;
        this.formula = formula;
    }

    public String getVal() {
        return val;
    }


    /**
     * Each title and description getter delegates to the bridge's getDescription on every call; no
     * resolved string is stored in this enum.
     */
    public String getGLTitle() {
        return GLTitle.getDescription();
    }

    public String getEbTitle() {
        return ebTitle.getDescription();
    }

    public String getDescription() {
        return description.getDescription();
    }

    /**
     * Linear scan over values() with the stored code on the left of equals, so a null argument
     * matches nothing and returns null instead of throwing. For example, getEnum("13") returns
     * PERIOD_LOCAL.
     */
    public static DataIntegrationGetDataType getEnum(String val) {
        for (DataIntegrationGetDataType value : DataIntegrationGetDataType.values()) {
            if (value.val.equals(val)) {
                return value;
            }
        }
        // Callers must handle null for any code not declared above, such as "16" or non-numeric
        // text.
        return null;
    }

    /**
     * 公式为空时返回value
     */
    public String getFormula() {
        if (formula == null) {
            return val;
        }
        return formula;
    }

    /**
     * Builds a new bridge on every call. It fills the GL-title or description slot of constants
     * that have none.
     */
    private static MultiLangEnumBridge getNullName() {
        return new MultiLangEnumBridge("", "", "epm-eb-common");

    }

    /**
     * Each factory below pairs a default text with a resource key under epm-eb-common. Every key
     * is distinct, but keys do not follow declaration order (_23_1, _23_2, then _26 to _29 out of
     * sequence), so look entries up by key, not by position.
     */
    private static MultiLangEnumBridge getBeginForGLTitle() {
        return new MultiLangEnumBridge("期初原币金额", "DataIntegrationGetDataType_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBeginForEbTitle() {
        return new MultiLangEnumBridge("期初余额", "DataIntegrationGetDataType_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDebitForGLTitle() {
        return new MultiLangEnumBridge("本期借方原币金额", "DataIntegrationGetDataType_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDebitForEbTitle() {
        return new MultiLangEnumBridge("本期借方发生额", "DataIntegrationGetDataType_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCreditForGLTitle() {
        return new MultiLangEnumBridge("本期贷方原币金额", "DataIntegrationGetDataType_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCreditForEbTitle() {
        return new MultiLangEnumBridge("本期贷方发生额", "DataIntegrationGetDataType_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPeriodOccurForEbTitle() {
        return new MultiLangEnumBridge("本期发生额", "DataIntegrationGetDataType_7", "epm-eb-common");
    }

    /**
     * Same text as getPeriodLocalDescription but under its own key, so editing one entry leaves
     * the other unchanged. Worked case for PERIOD_OCCUR_FOR: debitfor 100, creditfor 40 and att -1
     * give (100-40)*-1 = -60.
     */
    private static MultiLangEnumBridge getPeriodOccurForDescription() {
        return new MultiLangEnumBridge("（本期借方发生-本期贷方发生）*余额方向，借方科目余额方向为1，贷方科目余额方向为-1",
                "DataIntegrationGetDataType_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearDebitForGLTitle() {
        return new MultiLangEnumBridge("本年借方原币金额", "DataIntegrationGetDataType_9", "epm-eb-common");
    }


    private static MultiLangEnumBridge getYearDebitForEbTitle() {
        return new MultiLangEnumBridge("本年累计借方发生额", "DataIntegrationGetDataType_10", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearCreditForGLTitle() {
        return new MultiLangEnumBridge("本年贷方原币金额", "DataIntegrationGetDataType_11", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearCreditForEbTitle() {
        return new MultiLangEnumBridge("本年累计贷方发生额", "DataIntegrationGetDataType_12", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearCountForEbTitle() {
        return new MultiLangEnumBridge("本年累计发生额", "DataIntegrationGetDataType_13", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearCountForDescription() {
        return new MultiLangEnumBridge("（本期借方累计发生-本期贷方累计发生）*余额方向，借方科目余额方向为1，贷方科目余额方向为-1",
                "DataIntegrationGetDataType_14", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEndForGLTitle() {
        return new MultiLangEnumBridge("期未原币金额", "DataIntegrationGetDataType_15", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEndForEbTitle() {
        return new MultiLangEnumBridge("期末余额", "DataIntegrationGetDataType_16", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEndCountForEbTitle() {
        return new MultiLangEnumBridge("年初余额", "DataIntegrationGetDataType_17", "epm-eb-common");
    }

    /**
     * Matches END_COUNT_FOR's formula. With endfor 500, yeardebitfor 300, yearcreditfor 100 and
     * att 1 it gives 500-(300-100)*1 = 300, the year-opening balance.
     */
    private static MultiLangEnumBridge getEndCountForDescription() {
        return new MultiLangEnumBridge("期末余额-本年累计发生额", "DataIntegrationGetDataType_18",
                "epm-eb-common");
    }

    private static MultiLangEnumBridge getBeginLocalGLTitle() {
        return new MultiLangEnumBridge("期初本位币金额", "DataIntegrationGetDataType_19", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBeginLocalEbTitle() {
        return new MultiLangEnumBridge("本位币期初余额", "DataIntegrationGetDataType_20", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDebitLocalGLTitle() {
        return new MultiLangEnumBridge("本期借方本位币金额", "DataIntegrationGetDataType_21", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDebitLocalEbTitle() {
        return new MultiLangEnumBridge("本位币本期借方发生额", "DataIntegrationGetDataType_22", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCreditLocalGLTitle() {
        return new MultiLangEnumBridge("本期贷方本位币金额", "DataIntegrationGetDataType_23", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCreditLocalEbTitle() {
        return new MultiLangEnumBridge("本位币本期贷方发生额", "DataIntegrationGetDataType_23_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getPeriodLocalEbTitle() {
        return new MultiLangEnumBridge("本位币本期发生额", "DataIntegrationGetDataType_23_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPeriodLocalDescription() {
        return new MultiLangEnumBridge("（本期借方发生-本期贷方发生）*余额方向，借方科目余额方向为1，贷方科目余额方向为-1", "DataIntegrationGetDataType_24", "epm-eb-common");

    }


    private static MultiLangEnumBridge getYearDebitLocalGLTitle() {
        return new MultiLangEnumBridge("本年借方本位币金额", "DataIntegrationGetDataType_25", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearDebitLocalEbTitle() {
        return new MultiLangEnumBridge("本位币本年累计借方发生额", "DataIntegrationGetDataType_28", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearCreditLocalGLTitle() {
        return new MultiLangEnumBridge("本年贷方本位币金额", "DataIntegrationGetDataType_27", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearCreditLocalEbTitle() {
        return new MultiLangEnumBridge("本位币本年累计贷方发生额", "DataIntegrationGetDataType_29", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearCreditLocalForEbTitle() {
        return new MultiLangEnumBridge("本位币本年累计发生额", "DataIntegrationGetDataType_26", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearCreditLocalForDescription() {
        return new MultiLangEnumBridge("（本期借方累计发生-本期贷方累计发生）*余额方向，借方科目余额方向为1，贷方科目余额方向为-1",
                "DataIntegrationGetDataType_30", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEndLocalForGLTitle() {
        return new MultiLangEnumBridge("期末本位币金额", "DataIntegrationGetDataType_31", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEndLocalForEbTitle() {
        return new MultiLangEnumBridge("本位币期末余额", "DataIntegrationGetDataType_32", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBeginLocalForEbTitle() {
        return new MultiLangEnumBridge("本位币年初余额", "DataIntegrationGetDataType_33", "epm-eb-common");
    }

    /**
     * Same shape as END_COUNT_FOR, but over the local fields endlocal, yeardebitlocal and
     * yearcreditlocal.
     */
    private static MultiLangEnumBridge getBeginLocalForDescription() {
        return new MultiLangEnumBridge("本位币期末余额-本位币本年累计发生额",
                "DataIntegrationGetDataType_34", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBeginQtyGLTitle() {
        return new MultiLangEnumBridge("期初数量", "DataIntegrationGetDataType_35", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBeginQtyEbTitle() {
        return new MultiLangEnumBridge("期初结存数量", "DataIntegrationGetDataType_36", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBeginOtyGLTitle() {
        return new MultiLangEnumBridge("本期借方数量", "DataIntegrationGetDataType_37", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBeginOtyEbTitle() {
        return new MultiLangEnumBridge("当期收入数量", "DataIntegrationGetDataType_38", "epm-eb-common");
    }

    /**
     * The quantity descriptions state which side is counted for each balance direction, while
     * their formulas read the raw debitqty, creditqty or year fields with no ["att"] factor.
     */
    private static MultiLangEnumBridge getBeginOtyDescription() {
        return new MultiLangEnumBridge("（借方余额科目借方数量、贷方余额科目贷方数量）", "DataIntegrationGetDataType_39", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCreditAtyGLTitle() {
        return new MultiLangEnumBridge("本期贷方数量", "DataIntegrationGetDataType_40", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCreditAtyEbTitle() {
        return new MultiLangEnumBridge("当期发出数量", "DataIntegrationGetDataType_41", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCreditAtyDescription() {
        return new MultiLangEnumBridge("（借方余额科目贷方数量、贷方余额科目借方数量）", "DataIntegrationGetDataType_42", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearDebitAtyGLTitle() {
        return new MultiLangEnumBridge("本年借方数量", "DataIntegrationGetDataType_43", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearDebitAtyEbTitle() {
        return new MultiLangEnumBridge("本年累计收入数量", "DataIntegrationGetDataType_44", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearDebitAtyDescription() {
        return new MultiLangEnumBridge("（借方余额科目借方本年累计数量、贷方余额科目贷方本年累计数量）", "DataIntegrationGetDataType_45", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearCreditAtyGLTitle() {
        return new MultiLangEnumBridge("本年贷方数量", "DataIntegrationGetDataType_46", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearCreditAtyEbTitle() {
        return new MultiLangEnumBridge("本年累计发出数量", "DataIntegrationGetDataType_47", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYearCreditAtyDescription() {
        return new MultiLangEnumBridge("（借方余额科目贷方本年累计数量、贷方余额科目借方本年累计数量）", "DataIntegrationGetDataType_48", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEndAtyGLTitle() {
        return new MultiLangEnumBridge("期末数量", "DataIntegrationGetDataType_49", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEndAtyEbTitle() {
        return new MultiLangEnumBridge("期末结存数量", "DataIntegrationGetDataType_50", "epm-eb-common");
    }

    /**
     * Every constant uses 1, 2 or 3, so exactly one of the three predicates holds for any
     * constant. This one holds only for the three opening kinds with periodType 1.
     */
    public boolean onlyCurrentPeriod() {
        return this.periodType == 1;
    }

    /**
     * Holds for periodType 2: the year-to-date debit and credit kinds, the end kinds and the
     * year-opening kinds.
     */
    public boolean onlyAdjustPeriod() {
        return this.periodType == 2;
    }

    /**
     * Holds only for periodType 3, that is, the current-period debit, credit and net kinds.
     */
    public boolean allPeriod() {
        return this.periodType == 3;
    }
}
