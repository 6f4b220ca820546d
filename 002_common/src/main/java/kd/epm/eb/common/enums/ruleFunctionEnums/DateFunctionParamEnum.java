/*
 * Maps the three kinds of parameter a date rule function can take to a display label, a lookup key
 * and a member key. The member keys equal the keys of the PERIOD, MEMBERFUN and DATETIME items in
 * FunctionItemEnum, and those items belong to RuleFunctionEnum.Date. Callers resolve a constant
 * with getEnumByKey and then read its name, key or member key.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum DateFunctionParamEnum {
    BudgetPeriod(getBudgetPeriod(),"budgetperiod","period"),
    CurrMember(getCurrMember(),"currmember","memberfun"),
    Date(getDate(),"date","datetime");



    private DateFunctionParamEnum(MultiLangEnumBridge name, String key, String memberKey) {
        this.name = name;
        this.key = key;
        this.memberKey = memberKey;
    }

    private MultiLangEnumBridge  name;
    private String key;
    private String memberKey;

    private static MultiLangEnumBridge getBudgetPeriod() {
        return new MultiLangEnumBridge("预算期间","DateFunctionParamEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getCurrMember() {
        return new MultiLangEnumBridge("当前成员函数","DateFunctionParamEnum_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getDate() {
        return new MultiLangEnumBridge("日期","DateFunctionParamEnum_2", "epm-eb-common");
    }

    /**
     * Scans values() in declaration order and compares key with a case-sensitive equals. It
     * returns null when nothing matches, and also for a null argument, so callers must check the
     * result before use.
     */
    public static DateFunctionParamEnum getEnumByKey(String value)
    {
        DateFunctionParamEnum functionType=null;
        for (DateFunctionParamEnum type : DateFunctionParamEnum.values()) {
            if(type.key.equals(value)) {
                functionType=type;
                break;
            }
        }
        return functionType;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getKey() {
        return key;
    }

    public String getMemberKey() {
        return memberKey;
    }
}
