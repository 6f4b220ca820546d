/*
 * Lists the two ways of viewing data, allDetail and directChild, each with a number and a
 * localized name. Unlike the sibling enums, it has no lookup from number to constant.
 */
package kd.epm.eb.common.applybill;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ViewDataWayEnum {

    ALLDETAIL("allDetail",getAllDetail()),
    DIRECTCHILD("directChild",getDirectChild());

    private String number;
    private MultiLangEnumBridge name;

    public String getNumber() {
        return number;
    }

    /**
     * Resolves the localized text on each call from the stored bridge.
     */
    public String getName() {
        return name.loadKDString();
    }

    ViewDataWayEnum(String number,MultiLangEnumBridge name){
        this.name = name;
        this.number = number;
    }

    private static MultiLangEnumBridge getAllDetail(){
        return new MultiLangEnumBridge("下级数据","ViewDataWayEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getDirectChild(){
        return new MultiLangEnumBridge("明细数据","ViewDataWayEnum_2","epm-eb-common");
    }
}
