/*
 * Lists the column types of budget analysis. Each constant holds a localized name, a stable number
 * used as a key, a description and four flags: showDesc, canCalculate, controlRefCol and
 * checkPerm. Names and descriptions are MultiLangEnumBridge objects holding default text, a
 * resource key and a module; the getters resolve them on every call. getColByNumber turns a stored
 * number back into its constant; AnalyseColTypeGroup, for example, uses these numbers as keys in
 * its control column table.
 */
package kd.epm.eb.common.execanalyse;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 预算分析专用字段类型枚举
 **/
public enum AnalysePreColType {
    /**
     * Argument order: name, number, desc, showDesc, canCalculate, controlRefCol, checkPerm; BUDGET
     * has no description shown, can be calculated, is not affected by control mode and needs a
     * permission check.
     */
    BUDGET(getBudget(), "budget", getDefaultDesc(), false, true, false, true),

    OCCUPY(getOccupy(), "occupy", getDefaultDesc(), false, true, false, true),

    EXECUTE(getExecute(), "execute", getDefaultDesc(), false, true, false, true),

    INIT_ACTUAL(getInitActual(), "initactual", getDefaultDesc(), false, true, false, true),

    /**
     * Same flags as BUDGET, OCCUPY, EXECUTE and INIT_ACTUAL except that no permission check is
     * required.
     */
    ACTUAL(getActual(), "actual", getDefaultDesc(), false, true, false, false),

    BUD_ACT_RATE(getBudActRate(), "budactrate", getDefaultDesc(), false, false, false, false),

    /**
     * Shows its own description and is calculable and permission-checked; the flags set for the
     * control columns are off.
     */
    BUD_OCCUPY(getBudOccupy(), "budoccupy", getBudOccupyDesc(), true, true, false, true),

    BALANCE(getBalance(), "balance", getDefaultDesc(), false, false, false, false),

    /**
     * AMOUNT_RANGE and AMOUNT_TOTAL share the same name text and resource key, so they display
     * identically and differ only by number.
     */
    AMOUNT_RANGE(getAmountRange(), "amountrange", getDefaultDesc(), false, false, false, false),

    AMOUNT_TOTAL(getAmountTotal(), "amount_total", getDefaultDesc(), false, false, false, false),

    /**
     * Shows a description but, unlike the other CONTROL_ columns that show one, has controlRefCol
     * false.
     */
    CONTROL_BALANCE(getControlBalance(), "control_balance", getBalanceDesc(), true, false, false, false),

    /**
     * Marked as affected by control mode but with the default description and showDesc false.
     */
    CONTROL_TYPE(getControlType(), "controltype", getDefaultDesc(), false, false, true, false),

    CONTROL_OCCUPY(getControlOccupy(), "control_occupy", getOccupyDesc(), true, false, true, true),

    CONTROL_EXECUTE(getControlExecute(), "control_execute", getExecuteDesc(), true, false, true, true),

    CONTROL_ACTUAL(getControlActual(), "control_actual", getActualDesc(), true, false, true, false),

    CONTROL_BUD_ACT_RATE(getControlBudActRate(), "control_budactrate", getBudActRateDesc(), true, false, true, false),

    /**
     * The three TOTAL_ADJUST constants share one name; only this one shows a description, can be
     * calculated and needs a permission check.
     */
    TOTAL_ADJUST(getTotalAdjust(), "total_adjust", getAdjustDesc(), true, true, false, true),

    TOTAL_ADJUST_ADJUST(getTotalAdjust(), "total_adjust_adjust", getDefaultDesc(), false, false, false, false),

    TOTAL_ADJUST_ADJPST(getTotalAdjust(), "total_adjust_adjpst", getDefaultDesc(), false, false, false, false);

    /**
     * Package-private boxed fields; every constant passes literal values, so none of the Boolean
     * flags is null.
     */
    MultiLangEnumBridge name;
    String number;
    MultiLangEnumBridge desc;
    /**
     * 是否需要显示预算控制说明
     */
    Boolean showDesc;
    /**
     * 能否参与计算
     */
    Boolean canCalculate;
    /**
     * 受预算控制方式影响
     */
    Boolean controlRefCol;
    /**
     * 需要校验权限
     */
    Boolean checkPerm;

    AnalysePreColType(MultiLangEnumBridge name, String number, MultiLangEnumBridge desc, Boolean showDesc, Boolean canCalculate, Boolean controlRefCol, Boolean checkPerm) {
        this.name = name;
        this.number = number;
        this.desc = desc;
        this.showDesc = showDesc;
        this.canCalculate = canCalculate;
        this.controlRefCol = controlRefCol;
        this.checkPerm = checkPerm;
    }

    /**
     * Resolves the text through loadKDString on every call instead of caching it.
     */
    public String getName() {
        return this.name.loadKDString();
    }

    /**
     * Every constant with showDesc true has its own description and every constant with showDesc
     * false has the default one, so callers should check getShowDesc before using this.
     */
    public String getDesc() {
        return this.desc.loadKDString();

    }

    public Boolean getShowDesc() {
        return this.showDesc;
    }

    public Boolean getCanCalculate() {
        return this.canCalculate;
    }

    public Boolean getControlRefCol() {
        return controlRefCol;
    }

    public Boolean getCheckPerm() {
        return this.checkPerm;
    }

    public String getNumber() {
        return this.number;
    }

    /**
     * Linear scan with a case-sensitive equals; numbers are distinct across constants, so at most
     * one matches, and an unknown or null number returns null.
     */
    public static AnalysePreColType getColByNumber(String number) {
        for (AnalysePreColType value : values()) {
            if (value.getNumber().equals(number)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Each helper builds a new bridge per call; they run while the enum constants are created.
     */
    private static MultiLangEnumBridge getBudget() {
        return new MultiLangEnumBridge("预算编制数", "AnalysePreColType_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOccupy() {
        return new MultiLangEnumBridge("占用数", "AnalysePreColType_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExecute() {
        return new MultiLangEnumBridge("执行数", "AnalysePreColType_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getInitActual() {
        return new MultiLangEnumBridge("初始化实际数", "AnalysePreColType_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getActual() {
        return new MultiLangEnumBridge("实际数", "AnalysePreColType_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBudActRate() {
        return new MultiLangEnumBridge("预实比", "AnalysePreColType_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBudOccupy() {
        return new MultiLangEnumBridge("调整在途占用数", "AnalysePreColType_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBalance() {
        return new MultiLangEnumBridge("预算余额", "AnalysePreColType_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAmountRange() {
        return new MultiLangEnumBridge("累计数", "AnalysePreColType_8", "epm-eb-common");
    }

    /**
     * Same text and resource key as getAmountRange.
     */
    private static MultiLangEnumBridge getAmountTotal() {
        return new MultiLangEnumBridge("累计数", "AnalysePreColType_8", "epm-eb-common");
    }

    /**
     * Placeholder description for constants whose showDesc is false.
     */
    private static MultiLangEnumBridge getDefaultDesc() {
        return new MultiLangEnumBridge("", "", "");
    }

    private static MultiLangEnumBridge getControlBalance() {
        return new MultiLangEnumBridge("可用预算余额", "AnalysePreColType_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getControlType() {
        return new MultiLangEnumBridge("预算控制方式", "AnalysePreColType_10", "epm-eb-common");
    }

    private static MultiLangEnumBridge getControlOccupy() {
        return new MultiLangEnumBridge("占用数*", "AnalysePreColType_11", "epm-eb-common");
    }

    private static MultiLangEnumBridge getControlExecute() {
        return new MultiLangEnumBridge("执行数*", "AnalysePreColType_12", "epm-eb-common");
    }

    private static MultiLangEnumBridge getControlActual() {
        return new MultiLangEnumBridge("实际数*", "AnalysePreColType_13", "epm-eb-common");
    }

    private static MultiLangEnumBridge getControlBudActRate() {
        return new MultiLangEnumBridge("预实比*", "AnalysePreColType_14", "epm-eb-common");
    }

    /**
     * Called by TOTAL_ADJUST, TOTAL_ADJUST_ADJUST and TOTAL_ADJUST_ADJPST, so all three have the
     * same name.
     */
    private static MultiLangEnumBridge getTotalAdjust() {
        return new MultiLangEnumBridge("累计调整数", "AnalysePreColType_15", "epm-eb-common");
    }

    /**
     * Description shown for BUD_OCCUPY, the only non-control, non-adjust column with showDesc
     * true.
     */
    private static MultiLangEnumBridge getBudOccupyDesc() {
        return new MultiLangEnumBridge("通过调整调剂单对预算调减的在途数据会显示在这里，可以通过基础设置打开/关闭此功能。", "AnalysePreColType_22", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBalanceDesc() {
        return new MultiLangEnumBridge("考虑控制方式计算的可用预算余额", "AnalysePreColType_16", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOccupyDesc() {
        return new MultiLangEnumBridge("考虑控制方式计算得出的占用数", "AnalysePreColType_17", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExecuteDesc() {
        return new MultiLangEnumBridge("考虑控制方式计算得出的执行数", "AnalysePreColType_18", "epm-eb-common");
    }

    private static MultiLangEnumBridge getActualDesc() {
        return new MultiLangEnumBridge("考虑控制方式实际数合计", "AnalysePreColType_19", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBudActRateDesc() {
        return new MultiLangEnumBridge("考虑控制方式实际数/预算编制数的比例", "AnalysePreColType_20", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAdjustDesc() {
        return new MultiLangEnumBridge("累计零星调整的数据", "AnalysePreColType_21", "epm-eb-common");
    }


}
