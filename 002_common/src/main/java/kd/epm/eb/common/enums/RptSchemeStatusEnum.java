/*
 * Lists the report scheme statuses, each pairing a localized name with a number string, and
 * exposes both through getters. It offers no lookup from a number back to a constant.
 */
package kd.epm.eb.common.enums;

public enum RptSchemeStatusEnum {
    //1:启用、2:禁用、0:关闭

    ENABLE(new MultiLangEnumBridge("启用","RptSchemeStatusEnum_1","epm-eb-common"),"1"),
    DISABLE(new MultiLangEnumBridge("禁用","RptSchemeStatusEnum_0","epm-eb-common"),"2"),
    CLOSE(new MultiLangEnumBridge("关闭","RptSchemeStatusEnum_2","epm-eb-common"),"0"),

    ;

    private MultiLangEnumBridge bridge ;
    private String number;


    public String getName() {
        return bridge.loadKDString();
    }

    public String getNumber(){
        return number;
    }

    RptSchemeStatusEnum(MultiLangEnumBridge bridge, String number) {
        this.bridge = bridge;
        this.number = number;
    }
}
