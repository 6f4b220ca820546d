/*
 * Serializable, mutable query bean handed to OlapManager. It carries the model id, dataset id,
 * member filter per dimension, and an optional ordered list of dimensions to return. Both
 * constructors store the map and list references as given; nothing is copied or checked.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 多维数据查询请求：模型、数据集、各维度的查询成员和（可选的）返回维度
 */
public class QueryRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;

    private Long datasetId;

    /** key:维度编码 value:成员编码 */
    private Map<String, Set<String>> memberInfo;

    /** 返回的维度顺序，为空时取数据集的所有维度 */
    private List<String> selectDims;

    public QueryRequest() {
    }

    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
    }

    /**
     * Delegates to the three-argument constructor, which leaves selectDims null, and then sets it.
     */
    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<String> selectDims) {
        this(modelId, datasetId, memberInfo);
        this.selectDims = selectDims;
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

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public List<String> getSelectDims() {
        return selectDims;
    }

    public void setSelectDims(List<String> selectDims) {
        this.selectDims = selectDims;
    }

    @Override
    public String toString() {
        // Prints the whole member map, so its length grows with the size of the filter.
        return "QueryRequest{modelId=" + modelId + ", datasetId=" + datasetId + ", memberInfo=" + memberInfo
                + ", selectDims=" + selectDims + '}';
    }
}
