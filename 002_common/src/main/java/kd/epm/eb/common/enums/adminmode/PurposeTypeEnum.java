/*
 * Maps the two notice purposes to string values and keeps two localized bridges per purpose, a
 * name and a description; getEnumByValue turns a stored value back into a constant.
 */
package kd.epm.eb.common.enums.adminmode;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum PurposeTypeEnum {
    /**
     * Values run opposite to declaration order: NORMAL is "2" and OPERATION is "1", so ordinal()
     * cannot stand in for the value.
     */
    NORMAL("2",getNormal(),getNormalDesc()),
    OPERATION("1",getOperation(),getOperationDesc()),;


    private String value;

    private MultiLangEnumBridge bridge;

    private MultiLangEnumBridge desc;

    PurposeTypeEnum(String value,MultiLangEnumBridge bridge,MultiLangEnumBridge desc) {
        this.value=value;
        this.bridge=bridge;
        this.desc=desc;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    private static MultiLangEnumBridge getNormal() {
        //业务公告
        return new MultiLangEnumBridge( "业务公告", "NoticeTypeEnums_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOperation() {
        //体系运维
        return new MultiLangEnumBridge( "体系运维", "NoticeTypeEnums_1", "epm-eb-common");
    }
    /**
     * The NORMAL description uses the same key as its name, so both resolve to the same text,
     * while OPERATION gets a separate key for its description.
     */
    private static MultiLangEnumBridge getNormalDesc() {
        //业务公告
        return new MultiLangEnumBridge( "业务公告", "NoticeTypeEnums_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOperationDesc() {
        //运维公告
        return new MultiLangEnumBridge( "运维公告", "NoticeTypeEnums_2", "epm-eb-common");
    }

    /**
     * A null value gives null; any value other than "1" or "2", such as "3", throws a
     * RuntimeException naming the value.
     */
    public static PurposeTypeEnum getEnumByValue(String value){
        if(value==null){
            return null;
        }
        for(PurposeTypeEnum e:values()){
            if(e.getValue().equals(value)){
                return e;
            }
        }
        throw new RuntimeException(PurposeTypeEnum.class.getName()+"error value:"+value);
    }
}
