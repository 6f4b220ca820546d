/*
 * Names the kinds of parameter tree, each constant pairing a localized label with a lowercase code
 * string that getCode exposes. Labels are built by static factory methods that run while the
 * constants are created, and are held as bridges rather than as text.
 */
package kd.epm.eb.common.enums;

public enum ParamTreeTypeEnum {
    BGM_ADJUST(getBgmAdjust(), "bgm_adjust"),
    BGM_REDISTRIBUTE(getBgmRedistribute(), "bgm_redistribute"),
    EB_ADJUST(getEbAdjust(), "eb_adjust"),
    EB_REDISTRIBUTE(getEbRedistribute(), "eb_redistribute"),
    BUDGET_CONTROL(getBudgetControl(), "budget_control"),
    BGM_REPORT_CONTROL(getReportControl(), "bgm_report_datalock_param"),
    BGMD_RULE(getRule(),"bgmd_rule"),
    BGMD_DATA_INTEGRATION(getBgmdDataIntegration(),"bgmd_data_integration"),
    EB_DATA_INTEGRATION(getEBDataIntegration(),"eb_data_integration"),
    /**
     * Declaration order fixes the order that values() returns, so moving a constant changes any
     * iteration over the constants.
     */
    EB_EXAMINE_PARAM(getEbExamineParam(),"eb_examine_param");
    private MultiLangEnumBridge name;
    /**
     * Code strings differ for every constant, so each code identifies exactly one entry.
     */
    private String code;

    ParamTreeTypeEnum(MultiLangEnumBridge name, String code){
        this.name = name;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    private static MultiLangEnumBridge getEbExamineParam() {
        return new MultiLangEnumBridge("勾稽关系", "ParamTreeTypeEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBgmAdjust() {
        return new MultiLangEnumBridge("全面预算调整", "ParamTreeTypeEnum_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getBgmRedistribute() {
        return new MultiLangEnumBridge("全面预算调剂", "ParamTreeTypeEnum_2", "epm-eb-common");
    }
    private static MultiLangEnumBridge getEbAdjust() {
        return new MultiLangEnumBridge("费用预算调整", "ParamTreeTypeEnum_3", "epm-eb-common");
    }
    private static MultiLangEnumBridge getEbRedistribute() {
        return new MultiLangEnumBridge("费用预算调剂", "ParamTreeTypeEnum_4", "epm-eb-common");
    }
    private static MultiLangEnumBridge getBudgetControl() {
        return new MultiLangEnumBridge("预算控制", "ParamTreeTypeEnum_5", "epm-eb-common");
    }
    private static MultiLangEnumBridge getReportControl() {
        return new MultiLangEnumBridge("报表编制", "ParamTreeTypeEnum_6", "epm-eb-common");
    }
    /**
     * The resource key suffixes do not follow declaration order: this one uses 8, the two data
     * integration entries below use 7, and the examine parameter entry uses 9.
     */
    private static MultiLangEnumBridge getRule(){
        return new MultiLangEnumBridge("业务规则","ParamTreeTypeEnum_8","epm-eb-common");
    }
    /**
     * Uses the same default text and resource key as getEBDataIntegration, so both data
     * integration entries resolve to the same label.
     */
    private static MultiLangEnumBridge getBgmdDataIntegration(){
        return new MultiLangEnumBridge("数据集成","ParamTreeTypeEnum_7","epm-eb-common");
    }

    private static MultiLangEnumBridge getEBDataIntegration(){
        return new MultiLangEnumBridge("数据集成","ParamTreeTypeEnum_7","epm-eb-common");
    }


}
