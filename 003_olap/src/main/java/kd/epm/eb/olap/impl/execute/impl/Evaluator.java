/*
 * Gives analyzeRange its context: the model cache, the dataset the rule belongs to, the rule
 * itself, and the dataset's dimension numbers, which are read once in the constructor.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则取数范围分析（analyzeRange）的上下文：模型缓存、规则所在数据集及其维度
 */
public class Evaluator {

    private final IModelCacheHelper modelCache;

    private final Dataset dataSet;

    private final Set<String> dimensionNum;

    /** 当前分析的规则（右侧成员引用、期间偏移） */
    private final RuleDto ruleDto;

    public Evaluator(IModelCacheHelper modelCache, Dataset dataSet, RuleDto ruleDto) {
        this.modelCache = modelCache;
        this.dataSet = dataSet;
        this.ruleDto = ruleDto;
        // A LinkedHashSet keeps the order returned by the model cache and drops any repeated
        // number; dataSet must be non-null because its id is read here.
        this.dimensionNum = new LinkedHashSet<>();
        for (String dimNumber : modelCache.getDimensionNums(dataSet.getId())) {
            dimensionNum.add(dimNumber);
        }
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public Dataset getDataSet() {
        return dataSet;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    /** 数据集的维度编码 */
    public Set<String> getDimensionNum() {
        return dimensionNum;
    }
}
