/*
 * Serializable holder for one forecast record. It keeps the ids of the model, business model,
 * dataset, canvas, sandbox, scheme and process the record refers to. The forecast model, target,
 * factor, attached parameters and start and end periods are kept as text, next to the sample
 * length, the status and the create and modify fields. All ids are boxed Long, so an unset
 * reference is null rather than 0. The class has only fields and accessors and does no checking or
 * conversion.
 */
package kd.epm.eb.business.forecast.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 预测记录（eb_predict_record）
 */
public class PredictRecord implements Serializable {

    /**
     * Fixed version id, so serialized instances stay readable across builds as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until a value is assigned.
     */
    private Long id;

    /**
     * 体系
     */
    private Long model;

    /**
     * 业务模型
     */
    private Long bizModel;

    /**
     * 数据集
     */
    private Long dataset;

    /**
     * 分析画布
     */
    private Long canvasId;

    /**
     * 沙盒
     */
    private Long sandboxId;

    /**
     * 预测方案
     */
    private Long schemeId;

    /**
     * 报表处理
     */
    private Long processId;

    /**
     * 附加参数
     */
    private String attach;

    /**
     * 预测模型
     */
    private String predModel;

    /**
     * 预测对象
     */
    private String target;

    /**
     * 影响因素
     */
    private String factor;

    /**
     * 预测开始期间
     */
    private String predStart;

    /**
     * 预测结束期间
     */
    private String predEnd;

    /**
     * 样本长度
     */
    private Long sampleLen;

    /**
     * 状态，见 ForecastConstants.Status
     */
    private String status;

    /**
     * Creator, create time, modifier and modify time are only stored here; the class never fills
     * them itself.
     */
    private Long createrId;

    /**
     * Date is mutable, and the getter returns the stored reference, so a caller that changes the
     * returned Date changes this record.
     */
    private Date createDate;

    private Long modifierId;

    private Date modifyDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getBizModel() {
        return bizModel;
    }

    public void setBizModel(Long bizModel) {
        this.bizModel = bizModel;
    }

    public Long getDataset() {
        return dataset;
    }

    public void setDataset(Long dataset) {
        this.dataset = dataset;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public Long getSandboxId() {
        return sandboxId;
    }

    public void setSandboxId(Long sandboxId) {
        this.sandboxId = sandboxId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getAttach() {
        return attach;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public String getPredModel() {
        return predModel;
    }

    public void setPredModel(String predModel) {
        this.predModel = predModel;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getFactor() {
        return factor;
    }

    public void setFactor(String factor) {
        this.factor = factor;
    }

    public String getPredStart() {
        return predStart;
    }

    public void setPredStart(String predStart) {
        this.predStart = predStart;
    }

    public String getPredEnd() {
        return predEnd;
    }

    public void setPredEnd(String predEnd) {
        this.predEnd = predEnd;
    }

    public Long getSampleLen() {
        return sampleLen;
    }

    /**
     * Boxed, so an unset sample length is null, not 0.
     */
    public void setSampleLen(Long sampleLen) {
        this.sampleLen = sampleLen;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Any string is accepted; the value is not checked against the status constants.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public Long getCreaterId() {
        return createrId;
    }

    public void setCreaterId(Long createrId) {
        this.createrId = createrId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

}
