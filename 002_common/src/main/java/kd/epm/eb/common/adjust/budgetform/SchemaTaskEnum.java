/*
 * Lists the two issue modes, scheme and task, each with a code. The constructor calls loadKDString
 * once and keeps the resulting String, so getName returns that fixed text. getEnum maps a code
 * back to its constant.
 */
package kd.epm.eb.common.adjust.budgetform;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.StringUtils;

public enum SchemaTaskEnum {

    SCHEMA("schema", getSchemaName()),
    TASK("task", getTaskName());

    private String code;
    private String name;

    SchemaTaskEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name.loadKDString();
    }

    public static SchemaTaskEnum getEnum(String code) {
        for (SchemaTaskEnum value : SchemaTaskEnum.values()) {
            if (StringUtils.equals(value.code, code)) {
                return value;
            }
        }
        // A code that matches no constant returns null rather than throwing.
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    private static MultiLangEnumBridge getSchemaName() {
        return new MultiLangEnumBridge("下达方案", "SchemaTaskEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getTaskName() {
        return new MultiLangEnumBridge("下达任务", "SchemaTaskEnum_2", "epm-eb-common");
    }
}
