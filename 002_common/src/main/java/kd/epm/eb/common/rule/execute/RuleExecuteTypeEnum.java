/*
 * Kinds of rule execution, each with a string type code and a localized description, plus a lookup
 * from code to constant that never returns null.
 */
package kd.epm.eb.common.rule.execute;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum RuleExecuteTypeEnum {
    DEPEN("1", new MultiLangEnumBridge("依赖计算","RuleExecuteTypeEnum_1","epm-eb-common")),
    REFRESH("2", new MultiLangEnumBridge("报表刷新","RuleExecuteTypeEnum_2","epm-eb-common")),
    REPORT_CALC("3", new MultiLangEnumBridge("报表计算","RuleExecuteTypeEnum_3","epm-eb-common")),
    REPEAT_CALC("4", new MultiLangEnumBridge("重新计算","RuleExecuteTypeEnum_4","epm-eb-common")),
    PART_CALC("5", new MultiLangEnumBridge("部分计算","RuleExecuteTypeEnum_5","epm-eb-common")),
    ADJUST("6", new MultiLangEnumBridge("调整调剂","RuleExecuteTypeEnum_6","epm-eb-common")),
    ANALYSIS("7", new MultiLangEnumBridge("模拟测算","RuleExecuteTypeEnum_7","epm-eb-common")),
    EXCEL_CLIENT("8", new MultiLangEnumBridge("excel客户端","RuleExecuteTypeEnum_8","epm-eb-common")),
    PERIOD_DISTRIBUTION("9", new MultiLangEnumBridge("期间分布","RuleExecuteTypeEnum_9","epm-eb-common")),
    DECOMPOSE_ADJUST("10", new MultiLangEnumBridge("审批调整","RuleExecuteTypeEnum_10","epm-eb-common")),
    FORECAST("11", new MultiLangEnumBridge("智能预测","RuleExecuteTypeEnum_11","epm-eb-common"));

    /**
     * Built once in the static block; the constants already exist by then because enum constants
     * are initialized before later static initializers run.
     */
    private static final Map<String, RuleExecuteTypeEnum> ENUM_MAP;
    static {
        ENUM_MAP = new HashMap<>(16);
        for(RuleExecuteTypeEnum item : RuleExecuteTypeEnum.values()){
            // Type codes "1" to "11" are distinct, so no entry overwrites another.
            ENUM_MAP.put(item.getType(),item);
        }
    }

   /**
    * An unknown or null type falls back to DEPEN instead of returning null; for example "12" gives
    * DEPEN, and HashMap.get(null) returns null here, which also leads to DEPEN.
    */
   public static RuleExecuteTypeEnum getByType(String type){
        RuleExecuteTypeEnum ruleExecuteTypeEnum = ENUM_MAP.get(type);
        if(ruleExecuteTypeEnum == null){
            ruleExecuteTypeEnum = DEPEN;
        }
        return ruleExecuteTypeEnum;
   }

    RuleExecuteTypeEnum(String type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    private String type;

    private MultiLangEnumBridge desc;


    public String getType() {
        return type;
    }


    public MultiLangEnumBridge getDesc() {
        return desc;
    }

}
