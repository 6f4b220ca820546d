/*
 * Per-rendering context handed to toPanel. It holds the model cache and loads the member property
 * cache lazily on first request. It carries function and rule-member maps that callers set, and it
 * issues panel keys. Keys come from one counter per environment, so a single environment yields
 * prefix_0, prefix_1 and so on, while two environments with the same prefix can produce the same
 * keys.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;

/**
 * 规则公式转为展示块（toPanel）的上下文
 */
public class PanelEnvironment {

    private final IModelCacheHelper modelCache;

    private MemberPropCache memberPropCache;

    /** key:函数key */
    private Map<String, IRuleFunction> functionMap = new HashMap<>(8);

    /** key:成员key value:成员及其值 */
    private Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = new HashMap<>(8);

    private final String keyPrefix;

    private int keySeq = 0;

    public PanelEnvironment(IModelCacheHelper modelCache) {
        // The default prefix "panel" gives the keys panel_0, panel_1 and so on.
        this(modelCache, "panel");
    }

    public PanelEnvironment(IModelCacheHelper modelCache, String keyPrefix) {
        this.modelCache = modelCache;
        this.keyPrefix = keyPrefix;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public MemberPropCache getMemberPropCache() {
        if (memberPropCache == null) {
            // Loaded by the model id the first time it is needed; later calls reuse the same
            // object.
            memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        }
        return memberPropCache;
    }

    /** 新的展示块key（同一次展示内唯一） */
    public String createKey() {
        // Post-increment, so the first key ends in _0 and no key repeats within this environment.
        return keyPrefix + "_" + (keySeq++);
    }

    public Map<String, IRuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, IRuleFunction> functionMap) {
        // Stores the caller's map itself rather than a copy.
        this.functionMap = functionMap;
    }

    public Map<String, ReportShowBizRuleMemberBo> getRuleMemberMap() {
        return ruleMemberMap;
    }

    public void setRuleMemberMap(Map<String, ReportShowBizRuleMemberBo> ruleMemberMap) {
        // Also keeps the given reference, so later changes by the caller show up here.
        this.ruleMemberMap = ruleMemberMap;
    }
}
