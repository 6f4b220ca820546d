/*
 * A single log-related parameter node, the data log, pairing a localized name with the fixed node
 * id 23.
 */
package kd.epm.eb.common.enums;

/**
 * 日志相关的体系参数节点
 */
public enum LogParamEnum {
    DataLogParam(new MultiLangEnumBridge("数据日志", "LogParamEnum_0", "epm-eb-common"), 23L);

    private final MultiLangEnumBridge name;
    private final Long nodeId;

    LogParamEnum(MultiLangEnumBridge name, Long nodeId) {
        this.name = name;
        this.nodeId = nodeId;
    }

    public String getName() {
        return name.loadKDString();
    }

    public Long getNodeId() {
        return nodeId;
    }
}
