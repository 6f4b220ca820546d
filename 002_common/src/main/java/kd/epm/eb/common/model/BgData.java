/*
 * Holds one budget value together with its model id, dataset id and a member number for each
 * dimension number. setMember with a dimension that is already present replaces its member.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一条预算数据：体系、数据集、各维度成员编码和值。
 */
public class BgData implements Serializable, Cloneable {

    private static final long serialVersionUID = 2211350988451873620L;

    private Long modelId;
    private Long datasetId;
    /**
     * A LinkedHashMap keeps insertion order, so toString lists the dimensions in the order they
     * were set. getMemberMap returns this live map, so changes made by callers reach this object.
     */
    private Map<String, String> memberMap = new LinkedHashMap<>(16);
    private BigDecimal value;

    public BgData() {
    }

    public BgData(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setMember(String dimNumber, String memberNumber) {
        memberMap.put(dimNumber, memberNumber);
    }

    public String getMember(String dimNumber) {
        return memberMap.get(dimNumber);
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /** 复制（成员、值、数据集） */
    @Override
    public BgData clone() {
        // Builds the copy through the constructor instead of super.clone.
        BgData copy = new BgData(modelId);
        copy.setDatasetId(datasetId);
        // The entries are copied into the copy's own map, so later setMember calls on either
        // object do not affect the other. The BigDecimal value is immutable, so sharing it is
        // harmless.
        copy.getMemberMap().putAll(memberMap);
        copy.setValue(value);
        return copy;
    }

    @Override
    public String toString() {
        return memberMap + "=" + value;
    }
}
