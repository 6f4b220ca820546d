/*
 * Enumerates the kinds of template formula: ENTITY, BUDGET, UNIT, VERSION and ENTITY_PAGEVIEW.
 * Each carries a code from "1" to "5" and a multilingual description that getDesc loads on each
 * call. getTypeByNumber turns a stored code back into its constant.
 */
package kd.epm.eb.common.enums.template;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum FormulaTypeEnum {

    ENTITY(getEntity(), "1"),
    BUDGET(getBudget(), "2"),
    UNIT(getUnit(), "3"),
    VERSION(getVersion(), "4"),
    ENTITY_PAGEVIEW(getEntity_PageView(), "5");

    private final MultiLangEnumBridge desc;

    private final String number;

    FormulaTypeEnum(MultiLangEnumBridge desc, String number){
        this.desc = desc;
        this.number = number;
    }

    public String getDesc(){
        return desc.loadKDString();
    }

    public String getNumber(){
        return number;
    }

    /**
     * Scans values() in declaration order and returns the first match; for example, "4" gives
     * VERSION. An unknown code or null returns null, and null does not throw because equals is
     * called on each constant's number.
     */
    public static FormulaTypeEnum getTypeByNumber(String number){
        for(FormulaTypeEnum value:values()){
            if(value.getNumber().equals(number)){
                return value;
            }
        }
        return null;
    }

    private static MultiLangEnumBridge getEntity() {
        return new MultiLangEnumBridge("编制单位", "FormulaTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBudget() {
        return new MultiLangEnumBridge("预算期间", "FormulaTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getUnit() {
        return new MultiLangEnumBridge("金额单位", "FormulaTypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getVersion() {
        return new MultiLangEnumBridge("预算版本", "FormulaTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEntity_PageView() {
        return new MultiLangEnumBridge("预算组织", "FormulaTypeEnum_4", "epm-eb-common");
    }

}
