/*
 * Serializable plain bean for one RPA filling integration: its identity, category, status, owning
 * model and business model, and creation and modification audit fields. It has no logic; each
 * field is read and written through a getter and setter, and nothing is validated or defaulted, so
 * any field may be null until set.
 */
package kd.epm.eb.business.rpa.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * RPA 填报集成方案（eb_rpa_integration）
 */
public class RpaIntegration implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so it may be null until set.
     */
    private Long id;

    /**
     * 分类
     */
    private Long cateId;

    private String number;

    private String name;

    /**
     * 启用状态，见 RpaConstants.Status
     */
    private String status;

    /**
     * 体系
     */
    private Long modelId;

    /**
     * 业务模型
     */
    private Long bizModelId;

    private String description;

    /**
     * 来源
     */
    private Integer source;

    /**
     * 类型
     */
    private String type;

    /**
     * Creator and modifier are held as Long ids, not as loaded objects.
     */
    private Long creator;

    /**
     * Date references are stored and returned as is, with no copy, so mutating one changes this
     * bean.
     */
    private Date createTime;

    private Long modifier;

    private Date modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCateId() {
        return cateId;
    }

    public void setCateId(Long cateId) {
        this.cateId = cateId;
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

    public String getStatus() {
        return status;
    }

    /**
     * Accepts any string; nothing here checks it against RpaConstants.Status.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getSource() {
        return source;
    }

    /**
     * Any Integer is accepted, null included.
     */
    public void setSource(Integer source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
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
