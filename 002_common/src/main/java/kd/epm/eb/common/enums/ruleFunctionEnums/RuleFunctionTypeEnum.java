/*
 * Names the categories that RuleFunctionEnum groups its functions by, each with a multilingual
 * label and a string key. It also has an All entry that getFunctionsByType treats as a wildcard.
 * getEnumByKey turns a stored key back into a category, and getName resolves the label on each
 * call.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum  RuleFunctionTypeEnum {

    /**
     * No function is declared with All; it exists only to request every enabled function.
     */
    All(getALL(), "all"),
    Relation(getRelation(), "relation"),
    Bool(getBOOLEAN(), "boolean"),
    Meth(getMATH(), "math"),
    Finance(getFINANCE(), "finance"),
    YearValueFun(getYearValue(), "YearValueFun"),
    DateFun(getDateFun(), "DateFun")
    ;


    private MultiLangEnumBridge name;
    private String key;



    RuleFunctionTypeEnum(MultiLangEnumBridge name, String key) {
        this.name = name;
        this.key = key;
    }

    private static MultiLangEnumBridge getALL() {
        return new MultiLangEnumBridge("全部函数", "RuleFunctionTypeEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getRelation() {
        return new MultiLangEnumBridge("关系函数", "RuleFunctionTypeEnum_7", "epm-eb-common");
    }
    private static MultiLangEnumBridge getFINANCE() {
        return new MultiLangEnumBridge("财务函数", "RuleFunctionTypeEnum_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getBOOLEAN() {
        return new MultiLangEnumBridge("布尔函数", "RuleFunctionTypeEnum_2", "epm-eb-common");
    }
    private static MultiLangEnumBridge getMATH() {
        return new MultiLangEnumBridge("数学函数", "RuleFunctionTypeEnum_3", "epm-eb-common");
    }
    private static MultiLangEnumBridge getDateFun() {
        return new MultiLangEnumBridge("日期函数", "RuleFunctionTypeEnum_5", "epm-eb-common");
    }
    private static MultiLangEnumBridge getYearValue() {
        return new MultiLangEnumBridge("年取值函数", "RuleFunctionTypeEnum_6", "epm-eb-common");
    }

    /**
     * Scans the keys case-sensitively; they mix lowercase words with YearValueFun and DateFun.
     * "Math" or a null value returns null, while "math" returns Meth.
     */
    public static RuleFunctionTypeEnum getEnumByKey(String value) {
        RuleFunctionTypeEnum functionType = null;
        for (RuleFunctionTypeEnum type : RuleFunctionTypeEnum.values()) {
            if (type.key.equals(value)) {
                functionType = type;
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
}
