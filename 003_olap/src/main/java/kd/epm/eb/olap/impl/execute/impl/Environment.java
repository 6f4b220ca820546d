/*
 * Context handed to expression nodes while they render a rule as MDX or through toShrekString. The
 * constructor supplies the core inputs: right-item map, fixed dimensions, calculation dimension,
 * main dimension, function map, condition flag, model cache and business model id. Setters add
 * optional inputs such as left members per dimension, other cubes' fixed dimensions, analysis
 * views, rule objects, fill-in default members, period shift and the toNumber flag. The same
 * object also gathers outputs: dimension attributes via addDimAttribute, and the virtual member
 * map and hasVirMember flag written by IExpress.handleMainMemMdxByFunVirtualMem. Getters return
 * the stored objects themselves, so collections are shared with callers.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

public class Environment {
    /**
     * 函数编码和成员编码的对应关系
     */
    private Map<String, RuleRightItemDto> ruleRightItemDtoMap;

    /**
     * 非计算维度，也就是非主维度，非*：*维度
     */
    private Set<String> fixDimension;

    /**
     * 上下文计算维度
     */
    private String calcDimNumber;

    /**
     * 主维度
     */
    private String mainDimNumber;

    /**
     * 函数编码和函数实体对应关系
     */
    private Map<String, RuleFunction> functionMap;

    /**
     * 当前公式是不是条件(if)
     */
    private boolean isCondition = false;

    /**
     * IExpress uses this cache to find dimensions, members and the views of the dataset.
     */
    private IModelCacheHelper modelCache;

    /**
     * Passed to the model cache as the dataset id when the views are looked up.
     */
    private Long bizModelId;

    /**
     * IExpress takes the first member stored under the main dimension as the member to render.
     */
    private Map<String/* 属于左边的维度*/,Set<String>/*该属性取的成员*/> leftMembers;

    private Map<Long/*方案ID*/,Set<String>/*固定维度*/> otherCubeFixDimension;

    /**
     * Null until set; getAnalyzeViewMap then substitutes an empty map. Entries override the
     * dataset's default view for their dimension.
     */
    private Map<String /* 维度 number*/, Long/* viewId*/> analyzeViewMap;

    /**
     * Appended in call order, with duplicates kept.
     */
    private List<DimAttribute> dimAttributeList = new ArrayList<>(5);

    private RuleDto ruleDto;

    private RuleManageRowPojo ruleManageRowPojo;

    /**
     * 是否需要联动兜底的稀疏度和差异维
     */
    private boolean needLink;

    /**
     * 兜底量纲信息
     */
    private Map<Long /* metricId*/,Map<String /* dim */,Member>>  fillInDefaultMap;

    /**
     * Held as given; this class does not interpret it.
     */
    private String periodShift;

    /**
     * Boxed and starting as FALSE, but the setter accepts null and the getter returns it
     * unchanged.
     */
    private Boolean toNumber = Boolean.FALSE;


    /**
     * Created up front so computeIfAbsent in IExpress works without setup. setFunctionVirtualMap
     * replaces the whole map, so entries recorded in the old map are no longer seen here.
     */
    private Map<String/*维度编码*/,Map<String/* 成员编码*/,String/*虚拟成员编码*/>> functionVirtualMap = new HashMap<>(16);

    /**
     * Set to true by IExpress when a virtual member is rendered; nothing in this class resets it.
     */
    private boolean hasVirMember;

    /**
     * Leaves every optional field null, except dimAttributeList, functionVirtualMap and toNumber,
     * which have initializers.
     */
    public Environment() {
    }

    public Environment(Map<String, RuleRightItemDto> ruleRightItemDtoMap,Set<String> fixDimension, String calcDimNumber,
                       String mainDimNumber, Map<String, RuleFunction> functionMap,
                       boolean isCondition,IModelCacheHelper modelCache,Long bizModelId){
        // The arguments are stored as given, so later changes by the caller show through.
        this.ruleRightItemDtoMap = ruleRightItemDtoMap;
        this.fixDimension = fixDimension;
        this.calcDimNumber = calcDimNumber;
        this.mainDimNumber = mainDimNumber;
        this.functionMap = functionMap;
        this.isCondition = isCondition;
        this.modelCache = modelCache;
        this.bizModelId = bizModelId;
    }
    public void setCondition(boolean condition) {
        isCondition = condition;
    }

    public boolean isCondition() {
        return isCondition;
    }

    public String getCalcDimNumber() {
        return calcDimNumber;
    }

    public void setCalcDimNumber(String calcDimNumber) {
        this.calcDimNumber = calcDimNumber;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public Set<String> getFixDimension() {
        return fixDimension;
    }

    public void setFixDimension(Set<String> fixDimension) {
        this.fixDimension = fixDimension;
    }

    public Map<String, RuleRightItemDto> getRuleRightItemDtoMap() {
        return ruleRightItemDtoMap;
    }

    public void setRuleRightItemDtoMap(Map<String, RuleRightItemDto> ruleRightItemDtoMap) {
        this.ruleRightItemDtoMap = ruleRightItemDtoMap;
    }

    public Map<String, RuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, RuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setOtherCubeFixDimension(Map<Long, Set<String>> otherCubeFixDimension) {
        this.otherCubeFixDimension = otherCubeFixDimension;
    }

    public Map<Long, Set<String>> getOtherCubeFixDimension() {
        return otherCubeFixDimension;
    }

    public void addDimAttribute(String dimNumber,String attribute){
        // Each call adds a new DimAttribute, even for a dimension already listed.
        DimAttribute dimAttribute = new DimAttribute();
        dimAttribute.setDimNumber(dimNumber);
        dimAttribute.setAttribute(attribute);
        dimAttributeList.add(dimAttribute);
    }

    public List<DimAttribute> getDimAttributeList() {
        return dimAttributeList;
    }

    public void setAnalyzeViewMap(Map<String, Long> analyzeViewMap) {
        this.analyzeViewMap = analyzeViewMap;
    }

    public Map<String, Long> getAnalyzeViewMap() {
        if(analyzeViewMap == null){
            // Collections.emptyMap is immutable, so putting into the returned map throws
            // UnsupportedOperationException until a real map is set.
            analyzeViewMap = Collections.emptyMap();
        }
        return analyzeViewMap;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public RuleManageRowPojo getRuleManageRowPojo() {
        return ruleManageRowPojo;
    }

    public void setRuleManageRowPojo(RuleManageRowPojo ruleManageRowPojo) {
        this.ruleManageRowPojo = ruleManageRowPojo;
    }

    public void setNeedLink(boolean needLink) {
        this.needLink = needLink;
    }

    public boolean getNeedLink() {
        return needLink;
    }

    /**
     * Keyed first by metric id, then by dimension number, down to the default member to fill in.
     */
    public void setFillInDefaultMap(Map<Long, Map<String, Member>> fillInDefaultMap) {
        this.fillInDefaultMap = fillInDefaultMap;
    }

    public Map<Long, Map<String, Member>> getFillInDefaultMap() {
        return fillInDefaultMap;
    }

    public void setPeriodShift(String periodShift) {
        this.periodShift = periodShift;
    }

    public String getPeriodShift() {
        return periodShift;
    }

    public Boolean getToNumber() {
        return toNumber;
    }

    public void setToNumber(Boolean toNumber) {
        this.toNumber = toNumber;
    }

    public Map<String, Map<String, String>> getFunctionVirtualMap() {
        return functionVirtualMap;
    }

    public void setFunctionVirtualMap(Map<String, Map<String, String>> functionVirtualMap) {
        this.functionVirtualMap = functionVirtualMap;
    }

    public boolean isHasVirMember() {
        return hasVirMember;
    }

    public void setHasVirMember(boolean hasVirMember) {
        this.hasVirMember = hasVirMember;
    }
}
