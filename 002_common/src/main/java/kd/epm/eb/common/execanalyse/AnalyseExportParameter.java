/*
 * Carries one export run: the query parameter, scheme dimension and name, period range, member
 * show type and selection options. It also holds the mutable state that changes while rows are
 * produced: row counters, limits, progress percent, stop and over-limit flags, tip messages and
 * collected ExportRow entries. The map constructor rebuilds an instance from the output of
 * toMapValues, which builds on the query parameter's own map. Only the scheme, period, show type,
 * selection and total fields are carried that way; counters, mappings, messages and rows come back
 * at their defaults.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.utils.convert.Convert;

public class AnalyseExportParameter {

    private AnalyseQueryParameter queryParameter;
    private String schemeName;
    private SchemeDimension schemeDimension;
    //查询日期范围
    private Map<String, String> periodRange;

    private String mainDimKey;

    /**
     * Starts empty rather than null; setDetailMemberMap replaces the whole map.
     */
    private Map<String, List<String>> detailMemberMap = new HashMap<>(16);

    private MemberShowType showType;
    /**
     * 最后填充的数据格子映射
     */
    private Map<String, Integer> dataColMapping = new HashMap<>(16);

    private Map<String, Integer> firstRowMemberSum = new HashMap<>(16);

    /**
     * Starts at 5 and only grows through increaseRowIndex or setRowIndex; it is separate from
     * exportRowIndex.
     */
    private int rowIndex = 5;

    /**
     * Independent counter starting at 0, advanced only by increaseExportRowIndex.
     */
    private int exportRowIndex = 0;

    /**
     * Unlike the other collections this stays null until setToReplaceQueryMembers is called.
     */
    private List<String> toReplaceQueryMembers;

    private Map<String, List<String>> firstRowMemberMap = new HashMap<>(16);

    /**
     * Changed only through setOverLimit; nothing in this class compares row counts against
     * maxExportRow itself.
     */
    private boolean isOverLimit = false;
    /**
     * 提示信息
     */
    private List<String> tipMessages = new ArrayList<>(16);
    /**
     * 最大导出行数
     */
    private int maxExportRow = 500000;
    /**
     * 导出任务进度
     */
    private int exportTaskPercent = 0;
    /**
     * 预计总行数
     */
    private int allRowCount = 0;

    /**
     * Only a holder: setStop writes it and isStop reads it, with no check inside this class.
     */
    private boolean isStop = false;
    /**
     * 预执行分析最大导出行数
     */
    private int maxWindowRow = 1000;
    /**
     * 是否为勾选数据导出
     */
    private boolean isSelExport = false;
    /**
     * 勾选导出数据
     */
    private List<Object[]> selExportData = new ArrayList<>(10);

    private boolean showTotal = false;

    /**
     * Final and filled only by addExportRow; toMapValues leaves it out, so a rebuilt instance
     * starts with no rows.
     */
    private final List<ExportRow> exportRows = new ArrayList<>(16);

    /**
     * Final with no adder here; callers fill it through getEnableRowIndex.
     */
    private final List<Integer> enableRowIndex = new ArrayList<>(16);

    public AnalyseExportParameter(AnalyseQueryParameter queryParameter, SchemeDimension schemeDimension, Map<String, String> periodRange, MemberShowType showType, String schemeName) {
        this.queryParameter = queryParameter;
        this.schemeDimension = schemeDimension;
        this.periodRange = periodRange;
        this.showType = showType;
        this.schemeName = schemeName;
    }

    /**
     * Each of schemeDimension, schemeName, showType, periodRange and selExportData must be present
     * and non-null, or toString throws NullPointerException; isSelExport and needShowTotal fall
     * back to false through Convert.toBool.
     */
    public AnalyseExportParameter(Map<String, Object> mapValues) {
        this.queryParameter = new AnalyseQueryParameter(mapValues);
        this.schemeDimension = (SchemeDimension)SerializationUtils.deSerializeFromBase64(mapValues.get("schemeDimension").toString());
        this.schemeName = mapValues.get("schemeName").toString();
        this.showType = MemberShowType.getEnumByValue(mapValues.get("showType").toString());
        // Unchecked cast: the JSON is parsed as a HashMap and its value types are not checked
        // here.
        this.periodRange = (Map<String, String>)SerializationUtils.fromJsonString(mapValues.get("periodRange").toString(), HashMap.class);
        this.isSelExport = Convert.toBool(mapValues.get("isSelExport"), false).booleanValue();
        this.selExportData = (List<Object[]>)SerializationUtils.deSerializeFromBase64(mapValues.get("selExportData").toString());
        // Read from key needShowTotal, the same key toMapValues writes for showTotal.
        this.showTotal = Convert.toBool(mapValues.get("needShowTotal"), false).booleanValue();
    }

    /**
     * Key names must match the map constructor exactly, since that constructor reads them back by
     * name.
     */
    public Map<String, Object> toMapValues() {
        Map<String, Object> mapValues = this.queryParameter.toMapValues();
        mapValues.put("schemeDimension", SerializationUtils.serializeToBase64(this.schemeDimension));
        mapValues.put("schemeName", this.schemeName);
        // A null showType throws here at getValue.
        mapValues.put("showType", this.showType.getValue());
        mapValues.put("periodRange", SerializationUtils.toJsonString(this.periodRange));
        mapValues.put("isSelExport", Boolean.valueOf(this.isSelExport));
        // The selected rows are Base64-serialized as one object, matching the cast back to
        // List<Object[]> in the map constructor.
        mapValues.put("selExportData", SerializationUtils.serializeToBase64(this.selExportData));
        mapValues.put("needShowTotal", Boolean.valueOf(this.showTotal));
        return mapValues;
    }

    public AnalyseQueryParameter getQueryParameter() {
        return this.queryParameter;
    }

    public void setQueryParameter(AnalyseQueryParameter queryParameter) {
        this.queryParameter = queryParameter;
    }

    public String getSchemeName() {
        return this.schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public SchemeDimension getSchemeDimension() {
        return this.schemeDimension;
    }

    public void setSchemeDimension(SchemeDimension schemeDimension) {
        this.schemeDimension = schemeDimension;
    }

    public Map<String, String> getPeriodRange() {
        return this.periodRange;
    }

    public void setPeriodRange(Map<String, String> periodRange) {
        this.periodRange = periodRange;
    }

    /**
     * Lazily takes the first row dimension key and caches it, so later changes to the query's row
     * dimensions do not move it unless setMainDimKey is called.
     */
    public String getMainDimKey() {
        if (this.mainDimKey == null)
            this.mainDimKey = this.queryParameter.getRowDimKeys().get(0);
        return this.mainDimKey;
    }

    public void setMainDimKey(String mainDimKey) {
        this.mainDimKey = mainDimKey;
    }

    public Map<String, List<String>> getDetailMemberMap() {
        return this.detailMemberMap;
    }

    public void setDetailMemberMap(Map<String, List<String>> detailMemberMap) {
        this.detailMemberMap = detailMemberMap;
    }

    public MemberShowType getShowType() {
        return this.showType;
    }

    public void setShowType(MemberShowType showType) {
        this.showType = showType;
    }

    public Map<String, Integer> getDataColMapping() {
        return this.dataColMapping;
    }

    public void setDataColMapping(Map<String, Integer> dataColMapping) {
        this.dataColMapping = dataColMapping;
    }

    public Map<String, Integer> getFirstRowMemberSum() {
        return this.firstRowMemberSum;
    }

    public void setFirstRowMemberSum(Map<String, Integer> firstRowMemberSum) {
        this.firstRowMemberSum = firstRowMemberSum;
    }

    public int getRowIndex() {
        return this.rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void increaseRowIndex() {
        this.rowIndex++;
    }

    public void increaseExportRowIndex() {
        this.exportRowIndex++;
    }

    public int getExportRowIndex() {
        return exportRowIndex;
    }

    public void setExportRowIndex(int exportRowIndex) {
        this.exportRowIndex = exportRowIndex;
    }

    public List<String> getToReplaceQueryMembers() {
        return this.toReplaceQueryMembers;
    }

    public void setToReplaceQueryMembers(List<String> toReplaceQueryMembers) {
        this.toReplaceQueryMembers = toReplaceQueryMembers;
    }

    public Map<String, List<String>> getFirstRowMemberMap() {
        return this.firstRowMemberMap;
    }

    public void setFirstRowMemberMap(Map<String, List<String>> firstRowMemberMap) {
        this.firstRowMemberMap = firstRowMemberMap;
    }

    public boolean isOverLimit() {
        return this.isOverLimit;
    }

    public void setOverLimit(boolean overLimit) {
        this.isOverLimit = overLimit;
    }

    public List<String> getTipMessages() {
        return this.tipMessages;
    }

    public void setTipMessages(List<String> tipMessages) {
        this.tipMessages = tipMessages;
    }

    /**
     * Appends to whichever list is current, including one given through setTipMessages.
     */
    public void addTipMessage(String tipMessage) {
        this.tipMessages.add(tipMessage);
    }

    public int getMaxExportRow() {
        return this.maxExportRow;
    }

    public void setMaxExportRow(int maxExportRow) {
        this.maxExportRow = maxExportRow;
    }

    public int getExportTaskPercent() {
        return this.exportTaskPercent;
    }

    public void setExportTaskPercent(int exportTaskPercent) {
        this.exportTaskPercent = exportTaskPercent;
    }

    public int getAllRowCount() {
        return this.allRowCount;
    }

    public void setAllRowCount(int allRowCount) {
        this.allRowCount = allRowCount;
    }

    public boolean isStop() {
        return this.isStop;
    }

    public void setStop(boolean stop) {
        this.isStop = stop;
    }

    public int getMaxWindowRow() {
        return this.maxWindowRow;
    }

    public void setMaxWindowRow(int maxWindowRow) {
        this.maxWindowRow = maxWindowRow;
    }

    public boolean isSelExport() {
        return this.isSelExport;
    }

    public void setSelExport(boolean selExport) {
        this.isSelExport = selExport;
    }

    public List<Object[]> getSelExportData() {
        return this.selExportData;
    }

    public void setSelExportData(List<Object[]> selExportData) {
        this.selExportData = selExportData;
    }

    public boolean isShowTotal() {
        return this.showTotal;
    }

    public void setShowTotal(boolean showTotal) {
        this.showTotal = showTotal;
    }

    public List<ExportRow> getExportRows() {
        return this.exportRows;
    }

    public void addExportRow(ExportRow row) {
        this.exportRows.add(row);
    }

    public List<Integer> getEnableRowIndex() {
        return this.enableRowIndex;
    }

}
