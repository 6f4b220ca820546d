/*
 * Status codes for a rule execution log entry, each pairing a stored string code with a localized
 * description.
 */
package kd.epm.eb.common.rule.execute;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum RuleExecuteLogStatusEnum {
    /**
     * Codes run "1" to "3"; RulePushStatusEnum and RuleRetryStatusEnum reuse "2" and "3" with the
     * same resource keys.
     */
    EXECUTING("1",new MultiLangEnumBridge("执行中","RuleExecuteLogStatusEnum_1","epm-eb-common")),
    SUCCESS("2", new MultiLangEnumBridge("执行成功","RuleExecuteLogStatusEnum_2","epm-eb-common")),
    FAIL("3", new MultiLangEnumBridge("执行失败","RuleExecuteLogStatusEnum_3","epm-eb-common"));

    RuleExecuteLogStatusEnum(String type, MultiLangEnumBridge desc) {
        this.code = type;
        this.desc = desc;
    }

    private String code;

    private MultiLangEnumBridge desc;


    public String getCode() {
        return code;
    }


    public MultiLangEnumBridge getDesc() {
        return desc;
    }

}
