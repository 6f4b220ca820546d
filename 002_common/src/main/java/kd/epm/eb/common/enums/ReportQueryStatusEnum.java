/*
 * Defines the report query status filters, each with a label key, a status number, a message and
 * the name of the static method that formats that message with a count. The message field is
 * filled once, when the constants are created, with a count of 0. getMessage(String, int) finds a
 * constant by key and calls its named method through reflection to get the text for a real count.
 * The other lookups translate between key and number and return null when nothing matches.
 */
package kd.epm.eb.common.enums;

import java.lang.reflect.Method;

import kd.bos.dataentity.resource.ResManager;

public enum ReportQueryStatusEnum {

    /**
     * The fourth argument must name an existing static method of this enum that takes one int,
     * because getMessage looks the method up by that exact string.
     */
    ALL("lab_all", "-1",getAllMessage(0),"getAllMessage"),
    NOTPREPARED("lab_notprepared", "0",getNotPreparedMessage(0),"getNotPreparedMessage"),
    /**
     * Status numbers are neither contiguous nor in declaration order: PREPARED is "7" while
     * SUBMITTED is "3".
     */
    PREPARED("lab_prepared", "7",getPreparedMessage(0),"getPreparedMessage"),
    SUBMITTED("lab_submitted", "3",getSubmittedMessage(0),"getSubmittedMessage"),
    CHECKED("lab_checked", "5",getCheckedMessage(0),"getCheckedMessage"),
    OVERDUE("lab_overdue", "6",getOverdueMessage(0),"getOverdueMessage"),
    READONLY("lab_readonly", "9", getReadOnlyMessage(0),"getReadOnlyMessage"),
    INCOMPLETE("lab_incomplete", "11",getIncomplete(0),"getIncomplete"),


    ;
    private String key;
    private String number;

    private String message;
    private String methodName;

    ReportQueryStatusEnum(String key, String number, String message, String methodName) {
        this.key = key;
        this.number = number;
        this.message = message;
        this.methodName = methodName;
    }

    /**
     * Each formatter passes count as the argument for the %1 placeholder of its localized pattern,
     * so getSubmittedMessage(4) fills 4 into the submitted pattern.
     */
    public static String getAllMessage(int count) {
        return ResManager.loadResFormat("全部(%1)","ReportQueryStatusEnum_0","epm-eb-common",count);
    }
    public static String getNotPreparedMessage(int count) {
        return ResManager.loadResFormat("未编制(%1)","ReportQueryStatusEnum_1","epm-eb-common",count);
    }
    public static String getPreparedMessage(int count) {
        return ResManager.loadResFormat("编制中(%1)","ReportQueryStatusEnum_2","epm-eb-common",count);

    }
    public static String getSubmittedMessage(int count) {
        return ResManager.loadResFormat("已提交(%1)","ReportQueryStatusEnum_3","epm-eb-common",count);
    }
    public static String getCheckedMessage(int count) {
        return ResManager.loadResFormat("已审核(%1)","ReportQueryStatusEnum_4","epm-eb-common",count);

    }
    public static String getOverdueMessage(int count) {
        return ResManager.loadResFormat("已逾期(%1)","ReportQueryStatusEnum_6","epm-eb-common",count);

    }
    public static String getReadOnlyMessage(int count) {
        return ResManager.loadResFormat("只读(%1)","ReportQueryStatusEnum_5","epm-eb-common",count);
    }
    public static String getIncomplete(int count) {
        return ResManager.loadResFormat("审核未通过(%1)","ReportQueryStatusEnum_7","epm-eb-common",count);
    }


    /**
     * For key "lab_submitted" and count 4, finds SUBMITTED, looks up getSubmittedMessage(int) and
     * invokes it as a static method with a null target, returning the text for 4. An unmatched
     * key, null included, gives an empty string.
     */
    public static String getMessage(String key,int count){
        ReportQueryStatusEnum[] values = values();
        for (ReportQueryStatusEnum value : values) {
            if (value.getKey().equals(key)){
                Class<ReportQueryStatusEnum> reportQueryStatusEnumClass = ReportQueryStatusEnum.class;
                try {
                    Method declaredMethod = reportQueryStatusEnumClass.getDeclaredMethod(value.methodName, int.class);
                    String invoke = (String) declaredMethod.invoke(null, count);
                    return invoke;
                } catch (Exception e) {
                    return value.getMessage();
                }
            }
        }
        return "";
    }

    public static ReportQueryStatusEnum getEnumByKey(String key){
        for (ReportQueryStatusEnum value : ReportQueryStatusEnum.values()) {
            if (value.getKey().equals(key)){
                return value;
            }
        }
        return null;
    }

    public static String getNumberByKey(String key) {
        for (ReportQueryStatusEnum value : ReportQueryStatusEnum.values()) {
            if (value.getKey().equals(key)){
                return value.getNumber();
            }
        }
        return null;
    }
    public static String getKeyByNumber(String number) {
        for (ReportQueryStatusEnum value : ReportQueryStatusEnum.values()) {
            if (value.getNumber().equals(number)){
                return value.getKey();
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    public String getNumber() {
        return number;
    }

    public String getMessage() {
        return message;
    }

    public String getMethodName() {
        return methodName;
    }
}
