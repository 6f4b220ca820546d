/*
 * Describes a floating-dimension query as a serializable bean: a slice number, a sequence counter,
 * model and dataset ids, float member numbers keyed by string, the float dimension list, a nested
 * fixed-dimension holder, a range type code and a top-item filter flag. Every field is set and
 * read through plain accessors with no checks, so callers own the meaning and consistency of the
 * values. The nested holder keeps fixed dimension numbers beside a list of member number lists.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 浮动维查询请求
 */
public class FloatQueryRequest implements Serializable {

    /**浮动切片号*/
    private String number;
    /**系统起的seq*/
    private int seq = 0;
    /**模型Id*/
    private Long modelId;
    /**数据集Id*/
    private Long datasetId;
    /**浮动成员的号码*/
    private Map<String, Set<String>> memberInfo;

    /**
     * Names of the float dimensions as plain strings; this is null until set, since no default is
     * given.
     */
    private List<String> floatDims;
    /**固定维信息*/
    private FixedDim fixedDim;

    /**
     * Range type is a raw int code that this class does not interpret; it defaults to 0.
     */
    private int rangeType;

    /**
     * Defaults to false when not set.
     */
    private boolean filterTopItems;

    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public boolean isFilterTopItems() {
        return filterTopItems;
    }

    public void setFilterTopItems(boolean filterTopItems) {
        this.filterTopItems = filterTopItems;
    }


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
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

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setFloatDims(List<String> floatDims) {
        this.floatDims = floatDims;
    }

    public FixedDim getFixedDim() {
        return fixedDim;
    }

    public void setFixedDim(FixedDim fixedDim) {
        this.fixedDim = fixedDim;
    }


    @Override
    public String toString() {
        // Prints every field, including the nested FixedDim through its own toString, so nested
        // member lists appear in full.
        return "FloatQueryRequest{" +
                "number='" + number + '\'' +
                ", seq=" + seq +
                ", modelId=" + modelId +
                ", bizModelId=" + datasetId +
                ", floatDims=" + floatDims +
                ",floatMemberInfo" +memberInfo +
                ", fixedDim=" + fixedDim +
                ", rangeType=" + rangeType +
                ", filterTopItems=" + filterTopItems +
                '}';
    }

    /**固定维度和成员*/
    public static class FixedDim {
        /**固定维度*/
        private List<String> dimNumbers;
        /**成员号码*/
        private List<List<String>> memberNumbers;

        public List<String> getDimNumbers() {
            return dimNumbers;
        }

        public void setDimNumbers(List<String> dimNumbers) {
            this.dimNumbers = dimNumbers;
        }

        public List<List<String>> getMemberNumbers() {
            return memberNumbers;
        }

        public void setMemberNumbers(List<List<String>> memberNumbers) {
            this.memberNumbers = memberNumbers;
        }

        @Override
        public String toString() {
            // Nested lists print with List.toString, for example dimNumbers=[A, B],
            // memberNumbers=[[a1], [b1, b2]].
            return "FixedDim{" +
                    "dimNumbers=" + dimNumbers +
                    ", memberNumbers=" + memberNumbers +
                    '}';
        }
    }
}
