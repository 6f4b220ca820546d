/*
 * Names the two ways a pre-task monitor is controlled, by task ("1") or by organization ("2"),
 * each with a multilingual name. getEnumByValue maps a stored code back to its constant.
 */
package kd.epm.eb.common.enums.task;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum PreTaskMonitorLogic {
    /**

     1-按任务控
     2-按组织控
     */
    BY_TASK(getByTask(), "1"),
    BY_ORG(getByOrg(), "2");

    private final MultiLangEnumBridge name;
    private final String value;

    PreTaskMonitorLogic(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
    public String getValue() {
        return value;
    }

    private static MultiLangEnumBridge getByTask() {
        return new MultiLangEnumBridge("按任务控", "PreTaskMonitorLogic_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getByOrg() {
        return new MultiLangEnumBridge("按组织控", "PreTaskMonitorLogic_1", "epm-eb-common");
    }

    /**
     * Falls back to BY_TASK when no code matches, for example "3" or null, so this lookup never
     * returns null. A null argument does not throw, because equals is invoked on the constant's
     * own value.
     */
    public static PreTaskMonitorLogic getEnumByValue(String value) {
        for(PreTaskMonitorLogic monitorLogic : PreTaskMonitorLogic.values()) {
            if(monitorLogic.value.equals(value)) {
                return monitorLogic;
            }
        }
        return BY_TASK;
    }
}
