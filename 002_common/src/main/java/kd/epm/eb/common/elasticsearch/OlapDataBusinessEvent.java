/*
 * Jackson bean for one business-event document: ElasticSearchService.index serializes it through
 * its getters, and convertHits rebuilds it from _source. Every field is a plain string except
 * operateTime, which is written as UTC text in the same pattern ESDateUtils formats, so stored
 * values line up with formatUTCDateFormat and parseUTCDate. esIndex lives only in memory. The
 * class has no _id property, so the id that convertHits injects is dropped on reading, because the
 * service's mapper ignores unknown properties.
 */
package kd.epm.eb.common.elasticsearch;

import java.io.Serializable;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 多维数据审计的业务事件文档：一次写入对应的操作人、来源表单、操作等
 */
public class OlapDataBusinessEvent implements Serializable {

    private static final long serialVersionUID = 2837462013988210377L;

    /** 文档所在的索引，不写入文档 */
    private String esIndex;
    private String cubeNumber;
    private String traceId;
    private String eventId;
    private String ip;
    private String operateType;
    /**
     * Written as a UTC string rather than epoch milliseconds, using ESDateUtils.UTC_PATTERN so the
     * format is defined in one place.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = ESDateUtils.UTC_PATTERN, timezone = "UTC")
    private Date operateTime;
    private String userId;
    private String userName;
    private String appId;
    private String formId;
    private String opMethod;
    private String opKey;

    @JsonIgnore
    public String getEsIndex() {
        return esIndex;
    }

    public void setEsIndex(String esIndex) {
        this.esIndex = esIndex;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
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

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }
}
