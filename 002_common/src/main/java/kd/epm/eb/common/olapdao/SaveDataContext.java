/*
 * Wraps the audit event a save belongs to so it can be passed along with the data; the no-argument
 * constructor leaves the event null until setEventEnum is called.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * 保存数据的上下文：本次写入属于哪类业务事件（审计日志用）
 */
public class SaveDataContext implements Serializable {

    private static final long serialVersionUID = -7312003911255401278L;

    private OlapDataAuditEventEnum eventEnum;

    public SaveDataContext() {
    }

    public SaveDataContext(OlapDataAuditEventEnum eventEnum) {
        this.eventEnum = eventEnum;
    }

    public OlapDataAuditEventEnum getEventEnum() {
        return eventEnum;
    }

    public void setEventEnum(OlapDataAuditEventEnum eventEnum) {
        this.eventEnum = eventEnum;
    }
}
