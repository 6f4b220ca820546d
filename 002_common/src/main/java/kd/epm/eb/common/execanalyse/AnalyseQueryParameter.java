/*
 * Holds the inputs, progress and results of one execution-analysis query: model, dataset and
 * scheme ids, row, page and column dimension layout, period settings, paging position, permission
 * results and the result row buffers. toMapValues flattens a subset of these fields into a
 * string-valued map, and the map constructor rebuilds an object from that map. Every field left
 * out of that map comes back with its initializer default. The cache helper and the dimension list
 * are loaded lazily from modelId and datasetId on first access, so those ids must be set before
 * either getter runs. The final collections have no setters, and their getters hand out the live
 * instances for callers to fill in place.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 分析公共对象
 */
public class AnalyseQueryParameter {

    /**
     * Model id. getModelCacheHelper resolves the model cache from it, and toMapValues calls
     * toString on it, so it must be non-null before serializing.
     */
    private Long modelId;
    private Long bizModelId;
    /**
     * Dataset id. getDimensionList passes it to the cache helper to load dimension numbers, and
     * toMapValues calls toString on it, so it must be non-null before serializing.
     */
    private Long datasetId;
    /**
     * 方案id
     */
    private Long schemeId;
    /**
     * 初始化查询对象
     */
    private Map<String, List<String>> queryParam;
    /**
     * 缓存处理工具类
     */
    private IModelCacheHelper modelCacheHelper;
    /**
     * 所有行维度
     */
    private List<String> rowDimKeys;
    /**
     * 切分查询时，控制维度顺序是否变更
     */
    private List<String> rowDimControlKeys;
    /**
     * 模板方案所有页签
     */
    private List<String> pageDimKeys;
    /**
     * 列所选维度key
     */
    private String colDimKey;
    /**
     * 实际列key=成员
     */
    private Map<String, String> colKeys;
    /**
     * 下一页行成员
     */
    private String nextPageStartRow;
    /**
     * Split form of nextPageStartRow, filled on the first call to getNextPageStartRowMembers.
     * setNextPageStartRow does not reset it, so once it is filled it keeps the members of the row
     * value seen at that first call.
     */
    private String[] nextPageStartRowMembers;
    /**
     * 发生额范围
     */
    private Set<String> amountPeriods;
    /**
     * 期间:最大可选期间
     */
    private Map<String, String> maxMonthMap;
    /**
     * Has no setter; it is reachable only through getDimMembers, which returns this same map, so
     * callers add entries to it directly.
     */
    private final Map<String, String> dimMembers = new HashMap<>(16);
    /**
     * 列类型分组
     */
    private AnalyseColTypeGroup analyseColTypeGroup;
    /**
     * 每页最大数据条数
     */
    private int maxQueryData = ExecAnalyseConstant.maxShowRow;
    /**
     * 模型所有维度
     */
    private String[] dimensionList;
    /**
     * 控制维度集合
     */
    private List<String> controlDimensions;
    /**
     * 所有列key集合
     */
    private List<String> colKeyList;
    /**
     * 切分拆分范围
     */
    private List<SplitDimRange> splitDimRanges;
    /**
     * 科目转核算模型：平衡检查科目
     */
    private final List<Map<String, String>> balanceMemberList = new ArrayList<>(16);
    /**
     * 当前范围下标
     */
    private int curRangeCount = 0;
    /**
     * 当前查询数据总数，首次查询为-1
     */
    private int curQueryDataCount = -1;
    /**
     * 是否显示0值
     */
    private boolean showEmpty = false;
    /**
     * 是否使用范围切分查询,不使用范围查询：查所有数据，走旧的切分查询
     */
    private boolean sign = false;
    /**
     * 页码 默认1
     */
    private int pageIndex = 1;
    /**
     * 末节点分析，是否需要展开维度
     */
    private boolean needSplit = true;
    /**
     * 取数计划引用期间
     */
    private List<String> refPeriods;

    /**
     * 发生额范围
     */
    private Set<String> referAmountPeriods;

    /**
     * 引用的列类型
     */
    private Set<AnalysePreColType> refColTypes;

    /**
     * 是否校验维度权限
     */
    private boolean checkDimPerm = true;

    /**
     * 已经计算过权限维度
     */
    private Set<String> hasCheckedPermDims;

    /**
     * 维度组权限数据
     */
    private List<PermDimGroup> permDimGroups;

    /**
     * 存在无权限的列类型
     */
    private Map<String, List<AnalysePreColType>> notHasPermColTypes;

    /**
     * 列配置信息
     */
    private List<SchemeColSetting> colSettings;

    /**
     * 公式维度->关联维度
     */
    private Map<Long, List<Long>> formulaRelDataMap;

    /**
     * 列指标
     **/
    private Map<String, Integer> metricDisplay = new HashMap<>(16);

    /**
     * 多版本调整方案 分录key
     **/
    private String adjustAuditTrail;

    /**
     * 多版本调整后状态 分录key
     **/
    private String adjpstAuditTrail;

    /**
     * 分析结果数据
     */
    private final List<Object[]> analyseData = new ArrayList<>(16);

    /**
     * 分析结果临时数据，未处理的行
     */
    private final List<Object[]> tmpData = new ArrayList<>(16);

    /**
     * 各维度有权限成员,每个维度
     */
    private final Map<String, Set<Long>> dimPermMap = new HashMap<>(16);

    /**
     * 排除科目集合：权限控制：排除科目不展示分析控制数
     */
    private Set<String> exceptAccounts = new HashSet<>(16);


    /**
     * The other fields keep their defaults: pageIndex 1, needSplit and checkDimPerm true,
     * curRangeCount 0, curQueryDataCount -1, and maxQueryData equal to
     * ExecAnalyseConstant.maxShowRow (10000). schemeId stays null, so toMapValues throws
     * NullPointerException until setSchemeId is called.
     */
    public AnalyseQueryParameter(Long modelId, Long datasetId, boolean showEmpty) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.showEmpty = showEmpty;
    }

    /**
     * The set, map and list arguments are stored by reference, so later changes the caller makes
     * to them are visible through this object.
     */
    public AnalyseQueryParameter(Long modelId, Long datasetId, Set<String> amountPeriods, Map<String, String> maxMonthMap, List<String> rowDimKeys, int pageIndex, boolean showEmpty) {
        this(modelId, datasetId, showEmpty);
        this.amountPeriods = amountPeriods;
        this.maxMonthMap = maxMonthMap;
        this.pageIndex = pageIndex;
        this.rowDimKeys = rowDimKeys;
    }

    /**
     * Reads a map shaped like the output of toMapValues. Every key except needSplit must be
     * present, because each get(...).toString() throws NullPointerException on a missing key.
     * needSplit is read through Convert.toBool with true as the second argument, matching the
     * field default. The JSON values are parsed into raw HashSet, HashMap and ArrayList classes,
     * so the generic casts are unchecked. colSettings uses Base64 serialization instead of JSON,
     * mirroring the writer. Fields absent from the map, such as showEmpty, pageIndex and
     * rowDimKeys, keep their defaults.
     */
    public AnalyseQueryParameter(Map<String, Object> mapValues) {
        this.modelId = ConvertUtils.toLong(mapValues.get("modelId"));
        this.datasetId = ConvertUtils.toLong(mapValues.get("datasetId"));
        this.schemeId = ConvertUtils.toLong(mapValues.get("schemeId"));
        this.needSplit = Convert.toBool(mapValues.get("needSplit"), true);
        this.amountPeriods = (Set<String>) SerializationUtils.fromJsonString(mapValues.get("amountPeriods").toString(), HashSet.class);
        this.maxMonthMap = (Map<String, String>) SerializationUtils.fromJsonString(mapValues.get("maxMonthMap").toString(), HashMap.class);
        this.queryParam = (Map<String, List<String>>) SerializationUtils.fromJsonString(mapValues.get("queryParam").toString(), HashMap.class);
        this.colKeys = (Map<String, String>) SerializationUtils.fromJsonString(mapValues.get("colKeys").toString(), HashMap.class);
        this.colKeyList = (List<String>) SerializationUtils.fromJsonString(mapValues.get("colKeyList").toString(), ArrayList.class);
        this.analyseColTypeGroup = (AnalyseColTypeGroup) SerializationUtils.fromJsonString(mapValues.get("analyseColTypeGroup").toString(), AnalyseColTypeGroup.class);
        this.colSettings = (List<SchemeColSetting>) SerializationUtils.deSerializeFromBase64(mapValues.get("colSettings").toString());
    }

    /**
     * Every value is a String: ids go through toString, needSplit becomes "true" or "false",
     * collections become JSON, and colSettings becomes Base64. Paging, permission data and result
     * buffers are not written, so an object rebuilt from this map starts with empty data on page
     * 1.
     */
    public Map<String, Object> toMapValues() {
        Map<String, Object> mapValues = new HashMap<>(16);
        mapValues.put("modelId", modelId.toString());
        mapValues.put("datasetId", datasetId.toString());
        mapValues.put("amountPeriods", SerializationUtils.toJsonString(amountPeriods));
        mapValues.put("maxMonthMap", SerializationUtils.toJsonString(maxMonthMap));
        mapValues.put("queryParam", SerializationUtils.toJsonString(queryParam));
        mapValues.put("schemeId", schemeId.toString());
        mapValues.put("colKeys", SerializationUtils.toJsonString(colKeys));
        mapValues.put("colKeyList", SerializationUtils.toJsonString(colKeyList));
        mapValues.put("needSplit", String.valueOf(needSplit));
        mapValues.put("analyseColTypeGroup", SerializationUtils.toJsonString(analyseColTypeGroup));
        mapValues.put("colSettings", SerializationUtils.serializeToBase64(colSettings));
        return mapValues;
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

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Map<String, List<String>> getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(Map<String, List<String>> queryParam) {
        this.queryParam = queryParam;
    }

    /**
     * Looks up the helper from the current model id once and keeps it. A later setModelId does not
     * switch helpers; only setModelCacheHelper replaces it.
     */
    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public List<String> getRowDimKeys() {
        return rowDimKeys;
    }

    public void setRowDimKeys(List<String> rowDimKeys) {
        this.rowDimKeys = rowDimKeys;
    }

    public List<String> getRowDimControlKeys() {
        return rowDimControlKeys;
    }

    public void setRowDimControlKeys(List<String> rowDimControlKeys) {
        this.rowDimControlKeys = rowDimControlKeys;
    }

    public List<String> getPageDimKeys() {
        return pageDimKeys;
    }

    public void setPageDimKeys(List<String> pageDimKeys) {
        this.pageDimKeys = pageDimKeys;
    }

    public String getColDimKey() {
        return colDimKey;
    }

    public void setColDimKey(String colDimKey) {
        this.colDimKey = colDimKey;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public void setColKeys(Map<String, String> colKeys) {
        this.colKeys = colKeys;
    }

    public String getNextPageStartRow() {
        return nextPageStartRow;
    }

    public void setNextPageStartRow(String nextPageStartRow) {
        this.nextPageStartRow = nextPageStartRow;
    }

    public Set<String> getAmountPeriods() {
        return amountPeriods;
    }

    public void setAmountPeriods(Set<String> amountPeriods) {
        this.amountPeriods = amountPeriods;
    }

    public Map<String, String> getMaxMonthMap() {
        return maxMonthMap;
    }

    public void setMaxMonthMap(Map<String, String> maxMonthMap) {
        this.maxMonthMap = maxMonthMap;
    }


    public int getMaxQueryData() {
        return maxQueryData;
    }

    public void setMaxQueryData(int maxQueryData) {
        this.maxQueryData = maxQueryData;
    }

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public AnalyseColTypeGroup getAnalyseColTypeGroup() {
        return analyseColTypeGroup;
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
        this.analyseColTypeGroup = analyseColTypeGroup;
    }

    /**
     * Loaded once from the cache helper for datasetId and kept afterwards. Changing datasetId
     * later has no effect unless setDimensionList is called.
     */
    public String[] getDimensionList() {
        if (this.dimensionList == null) {
            this.dimensionList = getModelCacheHelper().getDimensionNums(this.datasetId);
        }
        return dimensionList;
    }

    public void setDimensionList(String[] dimensionList) {
        this.dimensionList = dimensionList;
    }

    public List<String> getControlDimensions() {
        return controlDimensions;
    }

    public void setControlDimensions(List<String> controlDimensions) {
        this.controlDimensions = controlDimensions;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }

    public List<SplitDimRange> getSplitDimRanges() {
        return splitDimRanges;
    }

    public void setSplitDimRanges(List<SplitDimRange> splitDimRanges) {
        this.splitDimRanges = splitDimRanges;
    }

    public int getCurRangeCount() {
        return curRangeCount;
    }

    public void setCurRangeCount(int curRangeCount) {
        this.curRangeCount = curRangeCount;
    }

    /**
     * Adds one to curRangeCount, which starts at 0. It is not checked here against the size of
     * splitDimRanges, so callers must stop before the index passes the last range.
     */
    public void increaseRangeCount() {
        this.curRangeCount++;
    }

    public int getCurQueryDataCount() {
        return curQueryDataCount;
    }

    public void setCurQueryDataCount(int curQueryDataCount) {
        this.curQueryDataCount = curQueryDataCount;
    }

    public List<Map<String, String>> getBalanceMemberList() {
        return balanceMemberList;
    }

    /**
     * Appends to the final list without any duplicate check, so the same map added twice appears
     * twice.
     */
    public void addBalanceMember(Map<String, String> balanceMember) {
        this.balanceMemberList.add(balanceMember);
    }

    /**
     * Has no setter; showEmpty can only be set through a constructor, and it defaults to false
     * when the map constructor is used.
     */
    public boolean isShowEmpty() {
        return showEmpty;
    }

    public boolean isSign() {
        return sign;
    }

    public void setSign(boolean sign) {
        this.sign = sign;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public boolean isNeedSplit() {
        return needSplit;
    }

    public void setNeedSplit(boolean needSplit) {
        this.needSplit = needSplit;
    }

    /**
     * Splits on "!" with String.split, which drops trailing empty strings. For example, "A!B!C"
     * gives ["A","B","C"], while "A!B!" gives ["A","B"]. Returns null while nextPageStartRow is
     * null.
     */
    public String[] getNextPageStartRowMembers() {
        if (nextPageStartRowMembers == null && nextPageStartRow != null) {
            nextPageStartRowMembers = nextPageStartRow.split("!");
        }
        return nextPageStartRowMembers;
    }

    public List<String> getRefPeriods() {
        return refPeriods;
    }

    public void setRefPeriods(List<String> refPeriods) {
        this.refPeriods = refPeriods;
    }

    public Set<AnalysePreColType> getRefColTypes() {
        return refColTypes;
    }

    /**
     * Creates the set on the first add, so getRefColTypes returns null until then. Adding the same
     * column type again leaves the set unchanged.
     */
    public void addRefColTypes(AnalysePreColType refColType) {
        if (refColTypes == null) {
            refColTypes = new HashSet<>(16);
        }
        refColTypes.add(refColType);
    }

    public Set<String> getReferAmountPeriods() {
        return referAmountPeriods;
    }

    /**
     * Created on the first add, like refColTypes, so getReferAmountPeriods stays null until a
     * period is added. Repeated periods collapse into one entry.
     */
    public void addReferAmountPeriods(String referAmountPeriod) {
        if (referAmountPeriods == null) {
            referAmountPeriods = new HashSet<>(16);
        }
        referAmountPeriods.add(referAmountPeriod);
    }

    public boolean isCheckDimPerm() {
        return checkDimPerm;
    }

    public void setCheckDimPerm(boolean checkDimPerm) {
        this.checkDimPerm = checkDimPerm;
    }

    public Set<String> getHasCheckedPermDims() {
        return hasCheckedPermDims;
    }

    public void setHasCheckedPermDims(Set<String> hasCheckedPermDims) {
        this.hasCheckedPermDims = hasCheckedPermDims;
    }

    public List<PermDimGroup> getPermDimGroups() {
        return permDimGroups;
    }

    public void setPermDimGroups(List<PermDimGroup> permDimGroups) {
        this.permDimGroups = permDimGroups;
    }

    public Map<String, List<AnalysePreColType>> getNotHasPermColTypes() {
        return notHasPermColTypes;
    }

    /**
     * Groups the column types per column member, creating the map and each list on demand. For
     * example, adding (c1, X) and then (c1, Y) yields {c1: [X, Y]}. The lists keep duplicates.
     */
    public void addNotHasPermColType(String colMember, AnalysePreColType notHasPermColType) {
        if (notHasPermColTypes == null) {
            notHasPermColTypes = new HashMap<>(16);
        }
        List<AnalysePreColType> analysePreColTypes = notHasPermColTypes.computeIfAbsent(colMember, k -> new ArrayList<>(16));
        analysePreColTypes.add(notHasPermColType);
    }

    public List<SchemeColSetting> getColSettings() {
        return colSettings;
    }

    public void setColSettings(List<SchemeColSetting> colSettings) {
        this.colSettings = colSettings;
    }

    public Map<Long, List<Long>> getFormulaRelDataMap() {
        return formulaRelDataMap;
    }

    public void setFormulaRelDataMap(Map<Long, List<Long>> formulaRelDataMap) {
        this.formulaRelDataMap = formulaRelDataMap;
    }

    public Map<String, Integer> getMetricDisplay() {
        return metricDisplay;
    }

    /**
     * Replaces the initial empty map. Passing null makes getMetricDisplay return null.
     */
    public void setMetricDisplay(Map<String, Integer> metricDisplay) {
        this.metricDisplay = metricDisplay;
    }

    public String getAdjustAuditTrail() {
        return adjustAuditTrail;
    }

    public void setAdjustAuditTrail(String adjustAuditTrail) {
        this.adjustAuditTrail = adjustAuditTrail;
    }

    public String getAdjpstAuditTrail() {
        return adjpstAuditTrail;
    }

    public void setAdjpstAuditTrail(String adjpstAuditTrail) {
        this.adjpstAuditTrail = adjpstAuditTrail;
    }

    /**
     * Returns the live final list, which has no setter, so rows accumulate here until a caller
     * clears it.
     */
    public List<Object[]> getAnalyseData() {
        return analyseData;
    }

    /**
     * Also a live final list with no setter; callers add to it and clear it in place.
     */
    public List<Object[]> getTmpData() {
        return tmpData;
    }

    public Map<String, Set<Long>> getDimPermMap() {
        return dimPermMap;
    }

    /**
     * Stores the set by reference, and a second call with the same dimKey overwrites the earlier
     * set.
     */
    public void addDimPerms(String dimKey, Set<Long> hasPermMembers) {
        this.dimPermMap.put(dimKey, hasPermMembers);
    }

    public Set<String> getExceptAccounts() {
        return exceptAccounts;
    }

    /**
     * The field starts as an empty set, so getExceptAccounts is non-null unless a caller passes
     * null here.
     */
    public void setExceptAccounts(Set<String> exceptAccounts) {
        this.exceptAccounts = exceptAccounts;
    }
}
