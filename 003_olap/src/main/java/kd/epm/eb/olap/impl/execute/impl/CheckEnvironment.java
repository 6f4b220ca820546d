/*
 * Mutable context that expression doCheck calls share while a rule is validated. It holds model
 * and dataset ids with lazily loaded lookups (model cache, member property cache, dimension
 * numbers of the dataset). It also collects facts found during checking: right-side member keys,
 * function-to-member links, member aggregation types, dimensions referenced by members and by
 * functions, and members with period-shift functions. modelId must be set before the first
 * getModelCache or getMemberPropCache call, and dataSetId before getCurrentDataSetDimSet. Each of
 * these caches its result on first access, and later setter calls do not reset it.
 */
package kd.epm.eb.olap.impl.execute.impl;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.olap.impl.execute.face.IExpress;

public class CheckEnvironment {
    /**
     * A primitive that defaults to 0 when never set.
     */
    private long modelId;
    private Long dataSetId;

    /**
     * Filled on the first getCurrentDataSetDimSet call and then reused.
     */
    private Set<String> currentDataSetDimSet;

    private IModelCacheHelper modelCache;

    private MemberPropCache memberPropCache;

    private String mainDimNumber;

    private Map<String, FormulaPojo> formulaPojoMap;

    private Map<String, IRuleFunction> functionMap;

    /**
     * Only filled while main is false; see addRightMemberKeys.
     */
    private Set<String> rightMemberKeys = new HashSet<>(16);

    /**
     * Maps each function key to one member key; a later entry for the same function replaces the
     * earlier one.
     */
    private Map<String/*函数key*/, String/*成员key*/> funKeyRefMemKeyMap = Maps.newHashMapWithExpectedSize(1);

    private boolean isIfCondition;

    private boolean isYearOrMonth;

    private boolean isDateFun;

    /**
     * Member key to every dimension number that member references; filled by
     * addMemberRefDimension.
     */
    private Map<String, Set<String>> memberRefDimensionMap = new HashMap<>(16);

    /**
     * Function key to a single dimension number; a later call for the same function replaces it.
     */
    private Map<String, String> functionRefDimension = new HashMap<>(16);

    private IExpress parentExpress;
    private ToolEnum parentToolEnum;

    /**
     * Starts true, so right member keys are ignored until setMain(false) is called.
     */
    private boolean main = true;
    /**
     * Member key to aggregation type index; a later entry for the same member replaces it.
     */
    private Map<String, Integer> memberAggTypeMap = new HashMap<>(16);



    // 成员 <--> 周期偏移频率函数
    private Set<String> hasPeriodShiftMemberSet = new HashSet<>();

    private boolean ifHasNotParam = false;

    public IModelCacheHelper getModelCache() {
        // Loaded once using the modelId at that moment; a later setModelId does not reload it.
        if (this.modelCache == null) {
            this.modelCache = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCache;
    }

    public MemberPropCache getMemberPropCache() {
        // Same lazy rule as the model cache: built once from the current modelId.
        if (this.memberPropCache == null) {
            this.memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        }
        return memberPropCache;
    }

    public Set<String> getCurrentDataSetDimSet() {
        if (currentDataSetDimSet == null) {
            // Computed once from the dataset's dimensions and reduced to their numbers, so
            // changing dataSetId afterwards has no effect.
            List<Dimension> dimensionList = this.getModelCache().getDimensionList(dataSetId);
            this.currentDataSetDimSet = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        }
        return this.currentDataSetDimSet;
    }

    public boolean isYearOrMonth() {
        return isYearOrMonth;
    }

    public void setYearOrMonth(boolean yearOrMonth) {
        isYearOrMonth = yearOrMonth;
    }

    public boolean isDateFun() {
        return isDateFun;
    }

    public void setDateFun(boolean dateFun) {
        isDateFun = dateFun;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public Map<String, FormulaPojo> getFormulaPojoMap() {
        return formulaPojoMap;
    }

    public void setFormulaPojoMap(Map<String, FormulaPojo> formulaPojoMap) {
        this.formulaPojoMap = formulaPojoMap;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setFunctionMap(Map<String, IRuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public Map<String, IRuleFunction> getFunctionMap() {
        return functionMap;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public Set<String> getRightMemberKeys() {
        return rightMemberKeys;
    }

    public void addRightMemberKeys(String name) {
        // Keys are recorded only outside the main expression.
        if(!main) {
            this.rightMemberKeys.add(name);
        }
    }

    public void addFunKeyRefParentFunKey(String funKey, String parentFunKey) {}

    public Map<String, String> getFunKeyRefParentFunKeyMap() {
        return null;
    }

    public void addFunKeyRefMemKey(String funKey, String memKey) {
        this.funKeyRefMemKeyMap.put(funKey, memKey);
    }

    public Map<String, String> getFunKeyRefMemKeyMap() {
        return this.funKeyRefMemKeyMap;
    }

    public void addMemberAggType(String memberKey, int aggTypeIndex) {
        this.memberAggTypeMap.put(memberKey, aggTypeIndex);
    }

    public Map<String, Integer> getMemberAggTypeMap() {
        return memberAggTypeMap;
    }

    public void addMemberRefDimension(String memberKey, String mainDimNumber) {
        // Numbers accumulate per member, and a repeated dimension is stored once.
        this.memberRefDimensionMap.computeIfAbsent(memberKey, k -> new HashSet<>(16)).add(mainDimNumber);
    }

    /**
     * 函数引用的维度已被成员引用时抛出异常
     */
    public void checkFunAndMemberRefDim(String funKey, String memberKey) {
        // Both sides must be registered first. If member m1 references {Period} and function f1
        // references Period, the check throws. If either has no entry, nothing happens.
        Set<String> memberRefDim = memberRefDimensionMap.get(memberKey);
        String funRefDim = functionRefDimension.get(funKey);
        if (funRefDim != null && memberRefDim != null && memberRefDim.contains(funRefDim)) {
            ParseExceptionCatcher.throwException3();
        }
    }

    public void addFunRefDimension(String funKey, String mainDimNumber) {
        functionRefDimension.put(funKey, mainDimNumber);
    }

    public boolean isIfCondition() {
        return isIfCondition;
    }

    public void setIfCondition(boolean ifCondition) {
        isIfCondition = ifCondition;
    }

    public ToolEnum getParentToolEnum() {
        return parentToolEnum;
    }

    public void setParentToolEnum(ToolEnum parentToolEnum) {
        this.parentToolEnum = parentToolEnum;
    }

    public IExpress getParentExpress() {
        return parentExpress;
    }

    public void setParentExpress(IExpress parentExpress) {
        this.parentExpress = parentExpress;
    }

    public void addHasPeriodShiftMember(String memberKey) {
        // A set, so registering a member twice has no further effect.
        hasPeriodShiftMemberSet.add(memberKey);
    }

    public Set<String> getHasPeriodShiftMemberSet() {
        return hasPeriodShiftMemberSet;
    }

    public boolean isIfHasNotParam() {
        return ifHasNotParam;
    }

    public void setIfHasNotParam(boolean ifHasNotParam) {
        this.ifHasNotParam = ifHasNotParam;
    }
}
