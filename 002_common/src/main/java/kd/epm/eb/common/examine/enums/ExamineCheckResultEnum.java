/*
 * Lists the possible outcomes of an examine check, each with a numeric rank, a localized
 * description and a flag telling whether it counts as passing. The ranks order the outcomes so
 * callers can keep the worse of two results with worse, and getEnumByIndex maps a stored rank back
 * to its constant.
 */
package kd.epm.eb.common.examine.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ExamineCheckResultEnum {

    /**
     * Ranks are spaced apart and only their order matters to worse; the pass flag does not follow
     * the rank, so NoPassIgnore (40) and Annotation (60) pass while NoPass (50) does not.
     */
    NoExamine(10, getNoExamine(), true),

    Pass(30, getPass(), true),

    NoPassIgnore(40, getNoPassIgnore(),true),

    NoPassCanAnnotation(45, getNoPassCanAnnotation(), false),

    NoPass(50, getNoPass(), false),

    Annotation(60, getAnnotation(), true),

    OverRange(70, getOverRange(), false),
    ;

    private final int index;
    private final MultiLangEnumBridge description;
    private final boolean pass;

    ExamineCheckResultEnum(int index, MultiLangEnumBridge description, boolean pass) {
        this.index = index;
        this.description = description;
        this.pass = pass;
    }

    /**
     * True only when enum2 ranks strictly higher than enum1; for example, worse(Pass, NoPass)
     * compares 50 > 30 and returns true, while two equal constants give false, and a null argument
     * fails on getIndex.
     */
    public static boolean worse(ExamineCheckResultEnum enum1, ExamineCheckResultEnum enum2) {
        return enum2.getIndex() > enum1.getIndex();
    }

    /**
     * Scans all constants in declaration order and returns null for a rank that no constant holds,
     * such as 20.
     */
    public static ExamineCheckResultEnum getEnumByIndex(int index) {
        for (ExamineCheckResultEnum value : ExamineCheckResultEnum.values()) {
            if (value.getIndex() == index) {
                return value;
            }
        }
        return null;
    }

    public int getIndex() {
        return index;
    }

    public MultiLangEnumBridge getDescription() {
        return description;
    }

    public boolean isPass() {
        return pass;
    }

    private static MultiLangEnumBridge getNoExamine() {
        return new MultiLangEnumBridge("没有关联上勾稽关系", "ExamineCheckResultEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getNoData() {
        return new MultiLangEnumBridge("未匹配到报表数据", "ExamineCheckResultEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPass() {
        return new MultiLangEnumBridge("通过", "ExamineCheckResultEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getNoPass() {
        return new MultiLangEnumBridge("不通过", "ExamineCheckResultEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getNoPassCanAnnotation() {
        return new MultiLangEnumBridge("不通过(可批注)", "ExamineCheckResultEnum_7", "epm-eb-common");
    }
    private static MultiLangEnumBridge getNoPassIgnore() {
        return new MultiLangEnumBridge("不通过(不影响提交)", "ExamineCheckResultEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAnnotation(){
        return new MultiLangEnumBridge("批注通过", "ExamineRowCheckResultEnum_3", "epm-eb-common");
    }
    private static MultiLangEnumBridge getOverRange(){
        return new MultiLangEnumBridge("勾稽关系检查的数据的大小超出100万，请给勾稽关系的适用范围增加限制", "ExamineCheckResultEnum_8", "epm-eb-common");
    }

}
