/*
 * Holds the settings for one apply-template entry: its columns, the row-dimension column keys, the
 * index of each column, default members for hidden dimensions, and sets of keys for editable,
 * aggregated, summary, currency and rate columns. Most members are plain getters and setters that
 * a caller fills. selectColumnMapDimNum, selectColumnMap and getDimsIndex build lookups from
 * dimKeysList, rowDimNums, entryColumns and columnIndex on their first call and keep the result in
 * a field. Those inputs must be set before that first call, because the setters never clear the
 * cached results.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateBizRange;
import kd.epm.eb.common.applyTemplate.entity.subtotal.ApplyTemplateSubTotal;

/**
 * Implements Serializable, so Java serialization writes every non-transient field, including
 * dimsIndex and adjDetailDimNums. By the language rules, every object reachable through those
 * fields, such as the BaseColumn entries, must also be serializable or writing fails.
 */
public class EntryTemplateConfig implements Serializable {

    private String number;
    private String name;
    private long templateID;
    /**
     * This order is significant: position i pairs with position i of rowDimNums in
     * selectColumnMapDimNum and with position i of the array built by getDimsIndex.
     */
    private List<String> dimKeysList; // 行上的维度key列表
    private Map<String, String> bizSumColumns;//主附表实体汇总列
    private String orgColumnKey;
    private String accountColumnKey;
    private Set<String> detailAtColumn;
    /**
     * Used by selectColumnMap and selectEntryColumnsNoDimText, so it must be set before either is
     * called. Every column key must be unique, or selectColumnMap fails.
     */
    private List<BaseColumn> entryColumns;//申报表模板的所有列
    /**
     * 数据集分录，非附件分录。
     */
    private String entryTable;
    private String busPlanDetailKey;
    private String combineDimensionKey;
    private String bizDetailKey;
    private String bizPlanTabKey;//主附表分录
    private String subtotalKey;//小计分录
    //主附表维度keys
    private Map<String, List<String>> bizplanTabKeyFieldsMap;
    /**
     * 隐藏的维度字段，以及默认成员
     */
    private Map<String, Long> hiddenDimMemMap;
    private ApplyTemplateSubTotal applyTemplateSubTotal;
    private Map<String, String> splitColumnMap;
    //不同的分录分别存放 字段和子实体的映射 分录id,字段和子实体ID的映射
    private Map<String, String> splitSubKeyMap;
    /**
     * 行维度的序列
     */
    private List<String> rowDimNums;
    private Set<String> colDimNums;
    private Set<String> modifKeys;//让用户可以输入的字段
    private Set<String> aggKeys;//聚合行上的字段集合
    private Set<String> summaryDisplayKeys;//汇总行展示字段集合
    private Set<String> currencyColumnKeys;//货币column col key set
    private Set<String> rateColumnKeys;// 汇率字段
    private Map<String, String> refDimKeyMap;
    /**
     * Must hold every key of dimKeysList with a non-null value, because getDimsIndex unboxes each
     * lookup into an int.
     */
    private Map<String, Integer> columnIndex;//列对应的序列
    private List<String> notTreeDimKeys;//不需要创建树形的维度
    private String unit;
    private long datasetId;
    /**
     * A boxed Long, unlike the primitive templateID and datasetId, so it reads as null until it is
     * set.
     */
    private Long modelId;
    private Map<String, List<String>> rowDimisionAutoUpdateColumnKeys;
    private List<ApplyTemplateBizRange> applyTemplateBizRanges;
    private Map<String, Map<String, Long>> bizPlanHiddenDimMemMap;
    /**
     * Cache filled by getDimsIndex. The field is not transient, so Java serialization keeps it,
     * but the fastjson annotation on its getter leaves it out of JSON.
     */
    private int[] dimsIndex;
    /**
     * columnKey - dimNum
     */
    private transient Map<String, String> columnKeyMapDimNum;
    /**
     * Transient cache built by selectColumnMap, rebuilt on the first call after deserialization in
     * the same way.
     */
    private transient Map<String, BaseColumn> columnKeyMap;

    public Set<String> getDetailAtColumn() {
        return detailAtColumn;
    }

    public void setDetailAtColumn(Set<String> detailAtColumn) {
        this.detailAtColumn = detailAtColumn;
    }

    public List<String> getRowDimNums() {
        return rowDimNums;
    }

    /**
     * Returns the live set, not a copy, so callers change the configuration by adding to it
     * directly. The field has no setter.
     */
    public Set<String> getAdjDetailDimNums() {
        return adjDetailDimNums;
    }

    /**
     * Starts as an empty HashSet rather than null, unlike the other collection fields, so callers
     * can add to it without a null check.
     */
    public Set<String> adjDetailDimNums = new HashSet<>();

    /**
     * 行维度列key与维度编码的缓存映射
     */
    public Map<String, String> selectColumnMapDimNum() {
        // Builds the map once. For example, dimKeysList ["a","b"] with rowDimNums ["X","Y"] gives
        // {a=X, b=Y}. If either list is null, an empty map is cached and later calls keep
        // returning it even after the lists are set. A repeated key keeps its last pairing.
        if (columnKeyMapDimNum == null) {
            columnKeyMapDimNum = new HashMap<>(16);
            if (dimKeysList == null || rowDimNums == null) {
                return columnKeyMapDimNum;
            }
            // The loop runs over the size of dimKeysList, so rowDimNums must be at least as long
            // or the get call throws IndexOutOfBoundsException. Any extra rowDimNums entries are
            // ignored.
            for (int i = 0; i < dimKeysList.size(); i++) {
                columnKeyMapDimNum.put(dimKeysList.get(i), rowDimNums.get(i));
            }
        }
        return columnKeyMapDimNum;
    }

    /**
     * Indexes entryColumns by key on the first call and caches the map. Collectors.toMap throws
     * IllegalStateException if two columns share a key, and entryColumns must not be null at that
     * point.
     */
    public Map<String, BaseColumn> selectColumnMap() {
        if (columnKeyMap == null) {
            columnKeyMap = getEntryColumns().stream().collect(Collectors.toMap(c -> c.getKey(), c -> c));
        }
        return columnKeyMap;
    }

    public void setRowDimNums(List<String> rowDimNums) {
        this.rowDimNums = rowDimNums;
    }

    public Set<String> getColDimNums() {
        return colDimNums;
    }

    public void setColDimNums(Set<String> colDimNums) {
        this.colDimNums = colDimNums;
    }

    public Set<String> getModifKeys() {
        return modifKeys;
    }

    public void setModifKeys(Set<String> modifKeys) {
        this.modifKeys = modifKeys;
    }

    public Set<String> getAggKeys() {
        return aggKeys;
    }

    public void setAggKeys(Set<String> aggKeys) {
        this.aggKeys = aggKeys;
    }

    public Set<String> getSummaryDisplayKeys() {
        return summaryDisplayKeys;
    }

    public void setSummaryDisplayKeys(Set<String> summaryDisplayKeys) {
        this.summaryDisplayKeys = summaryDisplayKeys;
    }

    public Map<String, String> getBizSumColumns() {
        return bizSumColumns;
    }

    public void setBizSumColumns(Map<String, String> bizSumColumns) {
        this.bizSumColumns = bizSumColumns;
    }

    public String getCombineDimensionKey() {
        return combineDimensionKey;
    }

    public void setCombineDimensionKey(String combineDimensionKey) {
        this.combineDimensionKey = combineDimensionKey;
    }

    public String getBizDetailKey() {
        return bizDetailKey;
    }

    public void setBizDetailKey(String bizDetailKey) {
        this.bizDetailKey = bizDetailKey;
    }

    public String getBusPlanDetailKey() {
        return busPlanDetailKey;
    }

    public void setBusPlanDetailKey(String busPlanDetailKey) {
        this.busPlanDetailKey = busPlanDetailKey;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTemplateID() {
        return templateID;
    }

    public void setTemplateID(long templateID) {
        this.templateID = templateID;
    }

    public List<BaseColumn> getEntryColumns() {
        return entryColumns;
    }

    /**
     * Builds a new list on each call, with no caching, and drops columns whose key ends in
     * "_text". For example, keys ["org","org_text","amt"] give ["org","amt"].
     */
    public List<BaseColumn> selectEntryColumnsNoDimText() {
        return entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
    }

    public void setEntryColumns(List<BaseColumn> entryColumns) {
        this.entryColumns = entryColumns;
    }

    public String getEntryTable() {
        return entryTable;
    }

    public void setEntryTable(String entryTable) {
        this.entryTable = entryTable;
    }

    public List<String> getDimKeysList() {
        return dimKeysList;
    }

    public void setDimKeysList(List<String> dimKeysList) {
        this.dimKeysList = dimKeysList;
    }

    public Map<String, Long> getHiddenDimMemMap() {
        return hiddenDimMemMap;
    }

    public void setHiddenDimMemMap(Map<String, Long> dimMemMap) {
        this.hiddenDimMemMap = dimMemMap;
    }

    public long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(long datasetId) {
        this.datasetId = datasetId;
    }

    public Set<String> getCurrencyColumnKeys() {
        return currencyColumnKeys;
    }

    public void setCurrencyColumnKeys(Set<String> currencyColumnKeys) {
        this.currencyColumnKeys = currencyColumnKeys;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getOrgColumnKey() {
        return orgColumnKey;
    }

    public void setOrgColumnKey(String orgColumnKey) {
        this.orgColumnKey = orgColumnKey;
    }

    public String getAccountColumnKey() {
        return accountColumnKey;
    }

    public void setAccountColumnKey(String accountColumnKey) {
        this.accountColumnKey = accountColumnKey;
    }

    public Map<String, String> getRefDimKeyMap() {
        return refDimKeyMap;
    }

    public void setRefDimKeyMap(Map<String, String> refDimKeyMap) {
        this.refDimKeyMap = refDimKeyMap;
    }


    public Map<String, Integer> getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(Map<String, Integer> columnIndex) {
        this.columnIndex = columnIndex;
    }

    public List<String> getNotTreeDimKeys() {
        return notTreeDimKeys;
    }

    public void setNotTreeDimKeys(List<String> notTreeDimKeys) {
        this.notTreeDimKeys = notTreeDimKeys;
    }

    public Set<String> getRateColumnKeys() {
        return rateColumnKeys;
    }

    public void setRateColumnKeys(Set<String> rateColumnKeys) {
        this.rateColumnKeys = rateColumnKeys;
    }

    public Map<String, String> getSplitColumnMap() {
        return splitColumnMap;
    }

    public void setSplitColumnMap(Map<String, String> splitColumnMap) {
        this.splitColumnMap = splitColumnMap;
    }

    public Map<String, String> getSplitSubKeyMap() {
        return splitSubKeyMap;
    }

    public void setSplitSubKeyMap(Map<String, String> splitSubKeyMap) {
        this.splitSubKeyMap = splitSubKeyMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * On the first call, maps each row dimension key to its column position. For example,
     * dimKeysList ["a","b"] with columnIndex {a=3, b=0} gives [3, 0]. If either input is null, it
     * caches a one-element array holding 0. The cached array itself is returned, so a caller's
     * writes to it persist.
     */
    @JSONField(serialize = false, deserialize = false)
    public int[] getDimsIndex() {
        if (this.dimsIndex == null) {
            if (null == dimKeysList || null == columnIndex) {
                this.dimsIndex = new int[1];
                return this.dimsIndex;
            } else {
                this.dimsIndex = new int[dimKeysList.size()];
            }
            for (int index = 0; index < dimsIndex.length; index++) {
                String key = dimKeysList.get(index);
                // Unboxing the looked-up Integer throws NullPointerException when a key of
                // dimKeysList is missing from columnIndex.
                dimsIndex[index] = columnIndex.get(key);
            }
        }
        return this.dimsIndex;
    }

    public String getBizPlanTabKey() {
        return bizPlanTabKey;
    }

    public void setBizPlanTabKey(String bizPlanTabKey) {
        this.bizPlanTabKey = bizPlanTabKey;
    }

    public Map<String, List<String>> getRowDimisionAutoUpdateColumnKeys() {
        return rowDimisionAutoUpdateColumnKeys;
    }

    public void setRowDimisionAutoUpdateColumnKeys(Map<String, List<String>> rowDimisionAutoUpdateColumnKeys) {
        this.rowDimisionAutoUpdateColumnKeys = rowDimisionAutoUpdateColumnKeys;
    }

    public List<ApplyTemplateBizRange> getApplyTemplateBizRanges() {
        return applyTemplateBizRanges;
    }

    public void setApplyTemplateBizRanges(List<ApplyTemplateBizRange> applyTemplateBizRanges) {
        this.applyTemplateBizRanges = applyTemplateBizRanges;
    }

    public Map<String, List<String>> getBizplanTabKeyFieldsMap() {
        return bizplanTabKeyFieldsMap;
    }

    public void setBizplanTabKeyFieldsMap(Map<String, List<String>> bizplanTabKeyFieldsMap) {
        this.bizplanTabKeyFieldsMap = bizplanTabKeyFieldsMap;
    }

    public Map<String, Map<String, Long>> getBizPlanHiddenDimMemMap() {
        return bizPlanHiddenDimMemMap;
    }

    public void setBizPlanHiddenDimMemMap(Map<String, Map<String, Long>> bizPlanHiddenDimMemMap) {
        this.bizPlanHiddenDimMemMap = bizPlanHiddenDimMemMap;
    }

    public ApplyTemplateSubTotal getApplyTemplateSubTotal() {
        return applyTemplateSubTotal;
    }

    public void setApplyTemplateSubTotal(ApplyTemplateSubTotal applyTemplateSubTotal) {
        this.applyTemplateSubTotal = applyTemplateSubTotal;
    }

    public String getSubtotalKey() {
        return subtotalKey;
    }

    public void setSubtotalKey(String subtotalKey) {
        this.subtotalKey = subtotalKey;
    }
}
