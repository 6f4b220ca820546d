/*
 * Lists the events that trigger a check, each with a localized name, a localized keyword, a number
 * string and a form id, and resolves a number string back to its event. Names and keywords are
 * built by static factory methods while the constants are created, and are turned into text only
 * when getName or getKeyword is called.
 */
package kd.epm.eb.common.enums;

public enum TriggerEventEnum {

    /**
     * Numbers are unique but are not in declaration order and skip "2": WORKFLOW_TRIGGER is "7"
     * yet is declared after APPLY_CHECK, which is "8".
     */
    TASK_LIST_BATCH_CHECK(getTASK_LIST_BATCH_CHECK(), getTASK_LIST_BATCH_CHECK_KEY(), "1", ""),
    PREPARING_CHECK(getPREPARING_CHECK(), getPREPARING_CHECK_KEY(), "3",""),
    BUDGET_TABLE_SUBMIT(getBUDGET_TABLE_SUBMIT(), getBUDGET_TABLE_SUBMIT_KEY(), "4",""),
    /**
     * Only the two examine constants carry a form id, "eb_examine"; for every other constant
     * getFormId returns an empty string.
     */
    EXAMINE_CHECK(getEXAMINE_CHECK(), getEXAMINE_CHECK_KEY(), "5","eb_examine"),
    EXAMINE_PLAN_CHECK(getEXAMINE_PLAN_CHECK(), getEXAMINE_PLAN_CHECK_KEY(), "6","eb_examine"),
    APPLY_CHECK(getAPPLY_CHECK(), getAPPLY_CHECK_KEY(), "8",""),
    WORKFLOW_TRIGGER(getWORKFLOW_TRIGGER(), getWORKFLOW_TRIGGER_KEY(), "7","");

    private MultiLangEnumBridge name;
    /**
     * The keyword is a second label kept apart from the name, and several events can share the
     * same keyword.
     */
    private MultiLangEnumBridge keyword;
    private String number;
    private String formId;

    private static MultiLangEnumBridge getAPPLY_CHECK_KEY() {
        return new MultiLangEnumBridge("申报", "TriggerEventEnum_14", "epm-eb-common");
    }

    private static MultiLangEnumBridge getWORKFLOW_TRIGGER_KEY() {
        return new MultiLangEnumBridge("工作流", "TriggerEventEnum_12", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEXAMINE_PLAN_CHECK_KEY() {
        return new MultiLangEnumBridge("勾稽方案", "TriggerEventEnum_10", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEXAMINE_CHECK_KEY() {
        return new MultiLangEnumBridge("勾稽关系", "TriggerEventEnum_8", "epm-eb-common");
    }

    /**
     * Uses the same default text and resource key as the preparing check keyword, so
     * BUDGET_TABLE_SUBMIT and PREPARING_CHECK resolve to the same keyword.
     */
    private static MultiLangEnumBridge getBUDGET_TABLE_SUBMIT_KEY() {
        return new MultiLangEnumBridge("报表", "TriggerEventEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPREPARING_CHECK_KEY() {
        return new MultiLangEnumBridge("报表", "TriggerEventEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getTASK_LIST_BATCH_CHECK_KEY() {
        return new MultiLangEnumBridge("任务", "TriggerEventEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getWORKFLOW_TRIGGER() {
        return new MultiLangEnumBridge("工作流审批触发", "TriggerEventEnum_11", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEXAMINE_PLAN_CHECK() {
        return new MultiLangEnumBridge("勾稽检查方案执行", "TriggerEventEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEXAMINE_CHECK() {
        return new MultiLangEnumBridge("勾稽关系检查", "TriggerEventEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBUDGET_TABLE_SUBMIT() {
        return new MultiLangEnumBridge("预算表提交、上报", "TriggerEventEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPREPARING_CHECK() {
        return new MultiLangEnumBridge("编制中勾稽检查", "TriggerEventEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getTASK_LIST_BATCH_CHECK() {
        return new MultiLangEnumBridge("任务列表批量勾稽检查", "TriggerEventEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAPPLY_CHECK() {
        return new MultiLangEnumBridge("申报单勾稽检查", "TriggerEventEnum_13", "epm-eb-common");
    }

    TriggerEventEnum(MultiLangEnumBridge name, MultiLangEnumBridge keyword, String number, String formId){
        this.name = name;
        this.keyword = keyword;
        this.number = number;
        this.formId = formId;
    }

    public String getName(){
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public String getKeyword() {
        return keyword.loadKDString();
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Looks the event up by number and throws a RuntimeException carrying the value when nothing
     * matches, for example "2". A null value also throws, because equals is called on each
     * constant's number.
     */
    public static TriggerEventEnum getTriggerEventEnum(String value){
        for(TriggerEventEnum e : TriggerEventEnum.values()){
            if(e.getNumber().equals(value)){
                return e;
            }
        }
        throw new RuntimeException("TriggerEventEnum error value:"+value);
    }

}
