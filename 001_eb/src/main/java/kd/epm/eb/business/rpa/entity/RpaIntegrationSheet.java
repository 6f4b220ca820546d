/*
 * Serializable bean linking one sheet of an RPA integration to a report template, with its order,
 * number and name, float flag, effect and mapping status, enum-field settings and modification
 * audit fields. Accessors only; values are stored exactly as given and nothing is validated.
 */
package kd.epm.eb.business.rpa.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * RPA 方案中一个表格与报表模板的映射（eb_rpa_integration_sheet）
 */
public class RpaIntegrationSheet implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * 序号
     */
    private Integer seqNum;

    /**
     * 所属方案
     */
    private Long rpaInteId;

    /**
     * 表格名
     */
    private String sheetName;

    private String number;

    private String name;

    /**
     * 报表模板
     */
    private Long templateId;

    /**
     * 是否浮动表 0/1
     */
    private Integer isFloat;

    /**
     * 生效状态
     */
    private String effectStatus;

    /**
     * 映射状态
     */
    private String mappingStatus;

    /**
     * The modifier is a Long id; the modifyTime Date is stored and returned without copying.
     */
    private Long modifier;

    private Date modifyTime;

    /**
     * 枚举字段配置
     */
    private String enumField;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getSeqNum() {
        return seqNum;
    }

    public void setSeqNum(Integer seqNum) {
        this.seqNum = seqNum;
    }

    public Long getRpaInteId() {
        return rpaInteId;
    }

    public void setRpaInteId(Long rpaInteId) {
        this.rpaInteId = rpaInteId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTemplateId() {
        return templateId;
    }

    /**
     * Only the template's id is held, not the template itself.
     */
    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Integer getIsFloat() {
        return isFloat;
    }

    /**
     * Takes any Integer; the 0/1 convention is not enforced here and null is allowed.
     */
    public void setIsFloat(Integer isFloat) {
        this.isFloat = isFloat;
    }

    public String getEffectStatus() {
        return effectStatus;
    }

    public void setEffectStatus(String effectStatus) {
        this.effectStatus = effectStatus;
    }

    public String getMappingStatus() {
        return mappingStatus;
    }

    /**
     * Status strings are not checked against any set of values.
     */
    public void setMappingStatus(String mappingStatus) {
        this.mappingStatus = mappingStatus;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getEnumField() {
        return enumField;
    }

    /**
     * Kept as a raw string; nothing here parses it.
     */
    public void setEnumField(String enumField) {
        this.enumField = enumField;
    }

}
