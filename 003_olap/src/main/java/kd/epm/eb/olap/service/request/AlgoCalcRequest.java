/*
 * Serializable, mutable bean that carries a business-rule calculation. It holds the model, the
 * dataset, the member range per dimension, the rules to run, calculation options and an optional
 * dimension-to-view map. toString is its only logic, and it is compact: each rule is reduced to
 * its number.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 业务规则计算请求（算法引擎/多维引擎）
 */
public class AlgoCalcRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;

    private Long datasetId;

    /** 计算范围 key:维度编码 value:成员编码 */
    private Map<String, Set<String>> memberInfo;

    private List<RuleDto> rules;

    /**
     * Starts as a new Options, so a freshly built request needs no null check here. setOptions can
     * still replace it with anything, including null.
     */
    private Options options = new Options();

    /** key:维度编码 value:视图id；为空时取数据集的视图 */
    private Map<String, Long> viewMap;

    public AlgoCalcRequest() {
    }

    /**
     * Leaves options at its default and viewMap null. The map and list are stored as the same
     * references the caller passed, not copied.
     */
    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
        this.rules = rules;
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

    public List<RuleDto> getRules() {
        return rules;
    }

    public void setRules(List<RuleDto> rules) {
        this.rules = rules;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AlgoCalcRequest{modelId=").append(modelId)
                .append(", datasetId=").append(datasetId)
                .append(", memberInfo=").append(memberInfo)
                .append(", rules=[");
        // Null rules print as an empty list. Rules numbered A and B print as rules=[A,B],
        // comma-separated with no spaces.
        if (rules != null) {
            for (int i = 0; i < rules.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(rules.get(i).getNumber());
            }
        }
        return sb.append("], options=").append(options).append(", viewMap=").append(viewMap).append('}').toString();
    }
}
