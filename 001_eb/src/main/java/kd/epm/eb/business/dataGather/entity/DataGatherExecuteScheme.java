/*
 * Serializable execute scheme for data gathering. It names the model, business model and dataset
 * that the gathered data targets, and points to the collect scheme by id. All fields are boxed and
 * start null, and the class does no validation.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * 数据采集的执行方案：把哪个体系、数据集、版本等作为取数目标
 */
public class DataGatherExecuteScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private Long modelId;
    /**
     * Business model id, kept apart from the model id.
     */
    private Long bizModelId;
    private Long datasetId;
    /**
     * Holds only the id of the collect scheme, not the scheme object.
     */
    private Long collectSchemeId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getCollectSchemeId() {
        return collectSchemeId;
    }

    public void setCollectSchemeId(Long collectSchemeId) {
        this.collectSchemeId = collectSchemeId;
    }
}
