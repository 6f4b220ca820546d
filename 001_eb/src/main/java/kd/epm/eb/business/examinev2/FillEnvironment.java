/*
 * Holds the fixed settings for ExamineUtils.fillExprRefMembers: the model cache and formula used
 * to resolve and check members, the default dataset id, the scheme variable values, and two
 * switches for variable replacement and member checking.
 */
package kd.epm.eb.business.examinev2;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.examine.domain.ExamineDto;

/**
 * 填充校验公式引用成员时的环境：模型缓存、校验公式、默认数据集、方案变量取值，
 * 以及是否把变量替换为实际成员、是否检查成员存在。
 */
public class FillEnvironment {

    private final IModelCacheHelper modelCache;

    private final ExamineDto examineDto;

    private final Long datasetId;

    /**
     * Passed unchanged to ReportVarUtil.transVarNumToRealNum when a variable is replaced.
     */
    private final Map<String, Map<String, String>> varValues;

    private final boolean resolveVar;

    private final boolean checkMember;

    public FillEnvironment(IModelCacheHelper modelCache, ExamineDto examineDto, Long datasetId,
                           Map<String, Map<String, String>> varValues, boolean resolveVar, boolean checkMember) {
        this.modelCache = modelCache;
        this.examineDto = examineDto;
        this.datasetId = datasetId;
        // A null map becomes an empty one, so getVarValues never returns null.
        this.varValues = varValues == null ? new HashMap<>(0) : varValues;
        this.resolveVar = resolveVar;
        this.checkMember = checkMember;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Map<String, String>> getVarValues() {
        return varValues;
    }

    public boolean isResolveVar() {
        return resolveVar;
    }

    public boolean isCheckMember() {
        return checkMember;
    }

    public Long getModelId() {
        // The model id comes from the formula, and it is null when no formula was given.
        return examineDto == null ? null : examineDto.getModelId();
    }
}
