/*
 * Lists the four plan states, each pairing a string code from "1" to "4" with a localized title;
 * callers can store or compare the code and show the title.
 */
package kd.epm.eb.common.enums.adminmode;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum PlanStatusEnum {
    WAIT("1", getWait()),
    EXECUTING("2", getExecuting()),
    CANCEL("3", getCancel()),
    END("4", getEnd()),;

    private String index;

    private MultiLangEnumBridge title;

    PlanStatusEnum(String index, MultiLangEnumBridge title) {
        this.index = index;
        this.title = title;
    }

    /**
     * Each factory builds a bridge from a default Chinese text, a resource key and the
     * epm-eb-common module name.
     */
    private static MultiLangEnumBridge getWait() {
        //计划
        return new MultiLangEnumBridge("计划", "PlanStatusEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExecuting() {
        //执行中
        return new MultiLangEnumBridge("执行中", "PlanStatusEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCancel() {
        //已撤销
        return new MultiLangEnumBridge("已撤销", "PlanStatusEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEnd() {
        //完成
        return new MultiLangEnumBridge("完成", "PlanStatusEnum_3", "epm-eb-common");
    }


    public String getIndex() {
        return index;
    }

    /**
     * The title text is loaded anew through the bridge on each call; nothing is cached here.
     */
    public String getTitle() {
        return title.loadKDString();
    }
}
