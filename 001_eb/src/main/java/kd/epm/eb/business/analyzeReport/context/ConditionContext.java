/*
 * Holds what a condition evaluation reads: the model cache, the fetched OLAP cells, page and
 * function dimension members, and dimension-group executors by id. Fields start as empty mutable
 * collections, so callers can fill them through the getters. The setters replace a field outright
 * and do not replace null.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.olapdao.BGCell;

/**
 * 条件计算的上下文：取到的数据、页面维成员、函数维成员，以及条件引用的维度组（指标）执行器
 */
public class ConditionContext {

    private IModelCacheHelper modelCacheHelper;
    /** 维度组id -> 执行器 */
    private Map<Long, IDimGroupExecutor> memberGroupMap = new HashMap<>(16);
    /** 已取到的单元格 */
    private List<BGCell> olapData = new ArrayList<>(16);
    /** 页面维度成员：维度编码 -> 成员编码 */
    private Map<String, String> pageDimMembers = new HashMap<>(16);
    /** 函数中的维度成员：维度编码 -> 成员编码 */
    private Map<String, String> functionDimMembers = new HashMap<>(16);

    /**
     * This constructor leaves the model cache helper null until setModelCacheHelper is called.
     */
    public ConditionContext() {
    }

    public ConditionContext(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public Map<Long, IDimGroupExecutor> getMemberGroupMap() {
        return memberGroupMap;
    }

    /**
     * The map is stored as given, so later changes made by the caller show up here.
     */
    public void setMemberGroupMap(Map<Long, IDimGroupExecutor> memberGroupMap) {
        this.memberGroupMap = memberGroupMap;
    }

    public List<BGCell> getOlapData() {
        return olapData;
    }

    /**
     * Replaces the cell list, so cells gathered through getOlapData before this call are no longer
     * seen.
     */
    public void setOlapData(List<BGCell> olapData) {
        this.olapData = olapData;
    }

    public Map<String, String> getPageDimMembers() {
        return pageDimMembers;
    }

    public void setPageDimMembers(Map<String, String> pageDimMembers) {
        this.pageDimMembers = pageDimMembers;
    }

    public Map<String, String> getFunctionDimMembers() {
        return functionDimMembers;
    }

    public void setFunctionDimMembers(Map<String, String> functionDimMembers) {
        this.functionDimMembers = functionDimMembers;
    }
}
