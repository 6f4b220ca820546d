/*
 * Serializable bean for one cell-mapping row of an RPA integration, tied to the integration and to
 * one sheet mapping, with a sequence number and modification audit fields. Accessors only; nothing
 * is checked or defaulted.
 */
package kd.epm.eb.business.rpa.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * RPA 表格的单元格映射（eb_rpa_integration_cell，映射 JSON 按 2000 字符分段保存）
 */
public class RpaIntegrationCell implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * 所属方案
     */
    private Long rpaInteId;

    /**
     * 表格映射
     */
    private Long sheetId;

    /**
     * 单元格映射 JSON（各段按 sequence 拼接后）
     */
    private String refData;

    /**
     * 分段序号
     */
    private Integer sequence;

    /**
     * The modifier is a Long id; the modifyTime Date is stored and returned without copying.
     */
    private Long modifier;

    private Date modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRpaInteId() {
        return rpaInteId;
    }

    public void setRpaInteId(Long rpaInteId) {
        this.rpaInteId = rpaInteId;
    }

    public Long getSheetId() {
        return sheetId;
    }

    public void setSheetId(Long sheetId) {
        this.sheetId = sheetId;
    }

    public String getRefData() {
        return refData;
    }

    public void setRefData(String refData) {
        this.refData = refData;
    }

    public Integer getSequence() {
        return sequence;
    }

    /**
     * Any Integer is accepted, including null; nothing here sorts or joins rows by it.
     */
    public void setSequence(Integer sequence) {
        this.sequence = sequence;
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

}
