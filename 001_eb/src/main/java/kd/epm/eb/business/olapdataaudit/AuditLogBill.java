/*
 * Mutable holder for one row of a multidimensional data audit log: the business event, who changed
 * the data and when, the member on each dimension, and the value before and after. Every field is
 * read and written through plain getters and setters with no checks or defaults, so any field may
 * be null until a caller fills it.
 */
package kd.epm.eb.business.olapdataaudit;

import java.util.Date;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 多维数据审计日志的一行：业务事件、操作人、时间、各维度成员、修改前后的值
 */
public class AuditLogBill {

    /**
     * 业务事件id
     */
    private String eventId;

    /**
     * 数据文档id
     */
    private Object dataDocId;

    /**
     * Stored exactly as given; nothing here checks its format or ties it to eventId.
     */
    private String traceId;

    /**
     * 操作人（bos_user）
     */
    private DynamicObject userDy;

    private String ip;

    /**
     * 操作类型
     */
    private String operateType;

    /**
     * 业务（表单）
     */
    private String transactionType;

    /**
     * The Date reference is stored and returned as is, so a caller that mutates it also changes
     * this row.
     */
    private Date operateTime;

    /**
     * 维度（预置维度小写编码、自定义维度 c1..cn）-> 成员
     */
    private Map<String, DynamicObject> dimMemberToDojMap;

    /**
     * Old and new values are kept as strings whatever the cell's value type, so a change of type
     * shows only through typeChange.
     */
    private String oldValue;

    private String newValue;

    /**
     * 值类型是否变化
     */
    private Object typeChange;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public Object getDataDocId() {
        return dataDocId;
    }

    public void setDataDocId(Object dataDocId) {
        this.dataDocId = dataDocId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public DynamicObject getUserDy() {
        return userDy;
    }

    public void setUserDy(DynamicObject userDy) {
        this.userDy = userDy;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public Map<String, DynamicObject> getDimMemberToDojMap() {
        return dimMemberToDojMap;
    }

    /**
     * Keeps the caller's map itself, not a copy, so later changes to that map show up in this row.
     */
    public void setDimMemberToDojMap(Map<String, DynamicObject> dimMemberToDojMap) {
        this.dimMemberToDojMap = dimMemberToDojMap;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public Object getTypeChange() {
        return typeChange;
    }

    public void setTypeChange(Object typeChange) {
        this.typeChange = typeChange;
    }

}
