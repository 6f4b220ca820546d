/*
 * Carries a batch of dimension permission entries together with the model and business model they
 * belong to and a permission group name. The nested permMap is stored and returned as the same
 * reference by the constructor, the setter and the builder, with no copy made.
 */
package kd.epm.eb.common.permission;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DimPermBatchRequest implements Serializable {

    private static final long serialVersionUID = -1130719135070211687L;

    /**
     * Both ids start at 0 and are set by neither the constructor nor the Builder; only the setters
     * change them.
     */
    private Long modelId = 0L;
    private Long bizModelId =0L;

    private String modelNumber = "";
    private String bizModelNumber = "";
    private String permGroupEnum;
    /**
     * Four-level map keyed by strings whose leaves are lists of DimPermPojo arrays; the
     * constructor replaces this empty default with whatever map is passed, null included.
     */
    private Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap = new HashMap<>(16);

    public DimPermBatchRequest(String modelNumber, String bizModelNumber, String permGroupEnum, Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap) {
        this.modelNumber = modelNumber;
        this.bizModelNumber = bizModelNumber;
        this.permGroupEnum = permGroupEnum;
        this.permMap = permMap;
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

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public String getPermGroupEnum() {
        return permGroupEnum;
    }

    public void setPermGroupEnum(String permGroupEnum) {
        this.permGroupEnum = permGroupEnum;
    }

    public Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> getPermMap() {
        return permMap;
    }

    public void setPermMap(Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap) {
        this.permMap = permMap;
    }

    /**
     * Fluent builder with a private constructor, so instances come only from newBuilder; each
     * setter returns the same builder for chaining.
     */
    public final static class Builder {
        private String permGroupEnum;
        private Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap;
        private String modelNumber;
        private String bizModelNumber;

        private Builder() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder setPermGroupEnum(String permGroupEnum) {
            this.permGroupEnum = permGroupEnum;
            return this;
        }

        public Builder setPermMap(Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap) {
            this.permMap = permMap;
            return this;
        }

        /**
         * Any field left unset is passed as null, so modelNumber and bizModelNumber lose their
         * empty-string defaults.
         */
        public DimPermBatchRequest build() {
            return new DimPermBatchRequest(modelNumber,bizModelNumber, permGroupEnum, permMap);
        }

        public Builder setModelNumber(String modelNumber) {
            this.modelNumber = modelNumber;
            return this;
        }

        public Builder setBizModelNumber(String bizModelNumber) {
            this.bizModelNumber = bizModelNumber;
            return this;
        }
    }
}
