/*
 * Lists the objects a metric hierarchy entity can apply to, each keyed by an index string from "0"
 * (None) to "6" (BudgetExeGrowth) with a MultiLangEnumBridge name. getName loads the text on every
 * call. getEnumByIndex resolves an index and throws when none matches. isRateEnum picks out the
 * three growth or rate kinds.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @description 指标层级主体适用对象枚举类
 */
public enum ApplicableObjectEnum {

    None("0", getNoneMame()),
    Self("1", getSelfName()),
    YearOnYear("2", getYOYName()),
    YoyGrowth("3", getYGName()),
    Ring("4", getRingName()),
    RingGrowth("5", getRGName()),
    BudgetExeGrowth("6", getBEName());

    private String index;
    private MultiLangEnumBridge name;

    ApplicableObjectEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Enum constants are single shared instances, so this setter changes the index for every user
     * of the constant.
     */
    public void setIndex(String index) {
        this.index = index;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Replaces the bridge with one whose key and project are empty strings, and the change applies
     * to the constant everywhere.
     */
    public void setName(String name) {
        this.name =  new MultiLangEnumBridge(name,"","") ;
    }

    @Override
    public String toString() {
        // Concatenates the bridge object itself, not the text from loadKDString.
        return "ApplicableObjectEnum{" +
                "index='" + index + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    public static ApplicableObjectEnum getEnumByIndex(String index){
        for (ApplicableObjectEnum value : ApplicableObjectEnum.values()) {
            // Calls equals on the argument, so a null index throws NullPointerException; an index
            // such as "7" falls through to the KDBizException below.
            if(index.equals(value.index)){
                return value;
            }
        }
        throw new KDBizException("not find ApplicableObjectEnum by index: "+index);
    }

    public static boolean isRateEnum(String index){
        // Compares each constant's index to the argument, so "3", "5" and "6" return true, while
        // null or any other string returns false.
        return ApplicableObjectEnum.YoyGrowth.index.equals(index) || ApplicableObjectEnum.RingGrowth.index.equals(index) || ApplicableObjectEnum.BudgetExeGrowth.index.equals(index);
    }

    private static MultiLangEnumBridge getBEName() {
        return new MultiLangEnumBridge("预算执行率","ApplicableObjectEnum_6","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRGName() {
        return new MultiLangEnumBridge("环比增长率","ApplicableObjectEnum_5","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRingName() {
        return new MultiLangEnumBridge("环比","ApplicableObjectEnum_4","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getYGName() {
        return new MultiLangEnumBridge("同比增长率","ApplicableObjectEnum_3","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getYOYName() {
        return new MultiLangEnumBridge("同比","ApplicableObjectEnum_2","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getSelfName() {
        return new MultiLangEnumBridge("自身","ApplicableObjectEnum_1","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getNoneMame() {
        return new MultiLangEnumBridge("不适用","ApplicableObjectEnum_0","epm-eb-formplugin");
    }
}
