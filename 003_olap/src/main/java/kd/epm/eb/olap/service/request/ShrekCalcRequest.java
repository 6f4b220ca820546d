/*
 * Immutable, serializable bundle of one rule, the member range it is calculated over, and whether
 * the run records an audit log. Every field is final and set only in the constructor, and there
 * are no setters. The map is stored by reference, so its contents can still change.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 多维数据库（Shrek）公式计算请求：单条规则在计算范围内由服务端计算
 */
public class ShrekCalcRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;

    private final Long datasetId;

    private final Map<String, Set<String>> memberInfo;

    private final RuleDto rule;

    /** 是否记录数据审计日志 */
    private final boolean addLog;

    public ShrekCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, RuleDto rule, boolean addLog) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
        this.rule = rule;
        this.addLog = addLog;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public RuleDto getRule() {
        return rule;
    }

    public boolean isAddLog() {
        return addLog;
    }
}
