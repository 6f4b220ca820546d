/*
 * Lists the three ways an approver row can be given, each with a stored code and a display name;
 * unlike ApproverRelationEnum it has no lookup from code back to constant.
 */
package kd.epm.eb.common.centralapproval;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * How an approver of an approve plan is given (eb_approveplan.entryentity.auditortype).
 */
public enum ApproverTypeEnum {
    /**
     * Declaration order also fixes the key order of ApprovePlan's EnumMap of approvers.
     */
    PERSON("1", new MultiLangEnumBridge("人员", "ApproverTypeEnum_1", "epm-eb-common")),
    RELATE("2", new MultiLangEnumBridge("行政关系", "ApproverTypeEnum_2", "epm-eb-common")),
    WORKFLOW_ROLE("3", new MultiLangEnumBridge("流程角色", "ApproverTypeEnum_3", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    ApproverTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }
}
