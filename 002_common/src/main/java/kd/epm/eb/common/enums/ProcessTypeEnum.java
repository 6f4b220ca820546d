/*
 * Enumerates the process types of a report object, each with an uppercase number string and an
 * index from 1 to 6, and resolves either value back to its constant.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 报表对象的流程类型枚举
 *
 */
public enum ProcessTypeEnum {

    TASK("TASK", 1), REPORT("REPORT", 2),RULE("RULE",3),
    EXAMINE("EXAMINE",4),ANALYSIS("ANALYSIS",5), APPLY("APPLY",6);

    private String number;
    private int index;

    ProcessTypeEnum(String number, int index) {
        this.number = number;
        this.index = index;
    }

    /**
     * 获取枚举
     *
     * @param number 枚举编码
     */
    public static ProcessTypeEnum getProcessTypeByNumber(String number) {
        for (ProcessTypeEnum processTypeEnum : ProcessTypeEnum.values()) {
            if (processTypeEnum.number.equals(number)) {
                return processTypeEnum;
            }
        }
        // Rather than returning null, an unknown number, null included, ends the lookup with a
        // localized KDBizException whose message carries that number.
        throw new KDBizException(ResManager.loadResFormat(
                "编码为%1报表类型枚举不存在！", "ProcessTypeEnum_0", "epm-eb-common", number));
    }

    /**
     * 获取枚举
     *
     * @param index 枚举序号
     */
    public static ProcessTypeEnum getProcessTypeByIndex(int index) {
        for (ProcessTypeEnum processTypeEnum : ProcessTypeEnum.values()) {
            if (processTypeEnum.index == index) {
                return processTypeEnum;
            }
        }
        // Unlike the number lookup, an index outside 1 to 6, such as 0, returns null instead of
        // throwing.
        return null;
    }

    public String getNumber() {
        return number;
    }

    public int getIndex() {
        return index;
    }

}
