/*
 * Fills table cards with data and writes edits back. buildQueryDim expands each card's row and
 * column members, then merges every dimension member its cells need into a shared QueryDto per
 * model, dataset and view; processQueryResult later finds that same dto and fills each row's
 * values and cell types from its result. Function columns carry an encoded number that FuncColEnum
 * splits into base member, compared member and function, and they are computed from both cells.
 * processChangeMember writes back only editable cells, keeps the newest edit per cell, and saves
 * to the sandbox with the rule chain. Subclasses override prepareModel and getRowsToFill.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TableColModel;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.business.analysiscanvas.model.TableRowModel;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.AbstractDataService;
import kd.epm.eb.business.analysiscanvas.query.IVarService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 表格卡片初始化：按行、列维度的成员范围生成行列并取数；也负责表格修改数据的写入
 * <p>
 * 行、列、函数列的取数与填值由子类（行展开、追加函数列、重算）共用。
 */
public class BaseDataService extends AbstractDataService implements IVarService {

    /** 实际数的数据类型成员 */
    protected static final String ACTUAL_DATATYPE = "Actual";

    public BaseDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    /**
     * A failure in one card only marks that card, with the exception's code (1 when it has none)
     * and its message; the other cards still run, and processQueryResult skips the failed one.
     */
    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                              AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            try {
                TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(tableModel.getModel()));
                prepareModel(tableModel, modelCache, calcParam);
                // The generated rows and columns are written back into the item before the query
                // dimensions are collected from them.
                ModelHelper.updateModel(item, tableModel);
                collectQueryDim(item, tableModel, filterItemList, dtoList, optType, calcParam, modelCache);
            } catch (AnalysisCanvasException e) {
                item.setCode(e.getCode() != null ? e.getCode() : 1);
                item.setMsg(e.getMessage());
            }
        });
    }

    /**
     * Runs after the fetch has filled each dto's result; getQueryDto finds the dto by the same
     * model, dataset and views that collectQueryDim used, so both sides meet the same result map.
     */
    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                                   AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            if (!item.isSuccess()) {
                return;
            }
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            long modelId = IDUtils.toLong(tableModel.getModel());
            long datasetId = IDUtils.toLong(tableModel.getDataset());
            Map<String, Long> viewMap = getViewMap(tableModel.getDimensionViews());
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
            Map<String, String> fixMemberMap = genFixMemberMap(nullSafe(tableModel.getDims()), filterDim);
            setRelQueryFixMember(optType, fixMemberMap, calcParam);
            fillValues(tableModel, getRowsToFill(tableModel, calcParam), fixMemberMap, queryDto.getQueryResult());
            ModelHelper.updateModel(item, tableModel);
        });
    }

    /**
     * 初始化：按配置生成行和列
     */
    protected void prepareModel(TableModel tableModel, IModelCacheHelper modelCache, JSONObject calcParam) {
        // Rows and columns are replaced wholesale from the configured members. Rows get no parent,
        // and columns get no function, so regenerating drops expanded rows and function columns.
        JSONObject views = tableModel.getDimensionViews();
        List<TableRowModel> rows = new ArrayList<>(16);
        for (Member member : expand(modelCache, tableModel.getRowDim(), getViewId(tableModel.getRowDim(), views),
                tableModel.getRowMems())) {
            rows.add(newRow(member, null));
        }
        List<TableColModel> cols = new ArrayList<>(16);
        for (Member member : expand(modelCache, tableModel.getColDim(), getViewId(tableModel.getColDim(), views),
                tableModel.getColMems())) {
            TableColModel col = new TableColModel();
            col.setNum(member.getNumber());
            col.setName(member.getName());
            cols.add(col);
        }
        tableModel.setRows(rows);
        tableModel.setCols(cols);
    }

    /**
     * 需要重新填值的行，默认全部行
     */
    protected List<TableRowModel> getRowsToFill(TableModel tableModel, JSONObject calcParam) {
        // The default fills every row; a null row list becomes an empty list, which makes
        // collectQueryDim return without merging anything.
        return nullSafe(tableModel.getRows());
    }

    protected void collectQueryDim(CustomItem item, TableModel tableModel, List<CustomItem> filterItemList,
                                   List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType,
                                   JSONObject calcParam, IModelCacheHelper modelCache) {
        long modelId = IDUtils.toLong(tableModel.getModel());
        long datasetId = IDUtils.toLong(tableModel.getDataset());
        Map<String, Long> viewMap = getViewMap(tableModel.getDimensionViews());
        checkRelQueryDim(optType, viewMap, modelCache, datasetId, calcParam);
        Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);

        Map<String, Set<String>> queryDim = new HashMap<>(20);
        List<TableRowModel> rows = getRowsToFill(tableModel, calcParam);
        // A card with no rows or no columns adds nothing to the fetch, but the view check above
        // has already run.
        if (CollectionUtils.isEmpty(rows) || CollectionUtils.isEmpty(tableModel.getCols())) {
            return;
        }
        queryDim.put(tableModel.getRowDim(), rows.stream().map(TableRowModel::getNum).collect(Collectors.toSet()));
        Set<String> colSet = new HashSet<>(16);
        boolean needActual = false;
        for (TableColModel col : tableModel.getCols()) {
            // For a function column, the base member (left) and the compared member (middle) are
            // queried in place of the encoded column number.
            Triple<String, String, FuncColEnum> func = StringUtils.isBlank(col.getFunc()) ? null
                    : FuncColEnum.splitFuncColNumber(col.getNum());
            if (func == null) {
                colSet.add(col.getNum());
            } else {
                colSet.add(func.getLeft());
                colSet.add(func.getMiddle());
                // One Actual comparison column is enough to require the Actual data type, because
                // calcFuncValue reads the compared cell under that data type.
                needActual = needActual || func.getRight() != null && func.getRight().isActual();
            }
        }
        queryDim.put(tableModel.getColDim(), colSet);
        setOtherDim(nullSafe(tableModel.getDims()), filterDim, queryDim);
        // In a related query that has both dim and mem, that dimension is narrowed to the single
        // member, replacing whatever setOtherDim put there.
        if (optType == AnalysisCanvasConstants.OptType.REL_QUERY && calcParam != null
                && StringUtils.isNotBlank(calcParam.getString("dim")) && StringUtils.isNotBlank(calcParam.getString("mem"))) {
            Set<String> relSet = new HashSet<>(1);
            relSet.add(calcParam.getString("mem"));
            queryDim.put(calcParam.getString("dim"), relSet);
        }
        if (needActual) {
            // Actual is added next to any data type members already collected for the card, rather
            // than replacing them.
            queryDim.computeIfAbsent(SysDimensionEnum.DataType.getNumber(), k -> new HashSet<>(2)).add(ACTUAL_DATATYPE);
        }
        checkQueryDim(queryDim, viewMap, modelCache, datasetId);
        // The dims are merged with those of other cards that have the same model, dataset and
        // views, so one fetch serves all of them.
        QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
        QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
    }

    /**
     * 按行列取单元格的值，函数列按两个成员的值计算
     */
    protected void fillValues(TableModel tableModel, List<TableRowModel> rows, Map<String, String> fixMemberMap,
                              Map<MembersKey, BGCell> queryResult) {
        long modelId = IDUtils.toLong(tableModel.getModel());
        long datasetId = IDUtils.toLong(tableModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        Map<String, Long> viewMap = getViewMap(tableModel.getDimensionViews());
        Map<String, Long> baseViewMap = modelCache.getViewsByDataSetIncludeBase(datasetId);
        List<String> sortedDimList = modelCache.getDimensionList(datasetId).stream().map(Dimension::getNumber)
                .collect(Collectors.toList());
        // The lock cache is fetched once for the whole call and then checked per cell.
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModelId);

        for (TableRowModel row : rows) {
            Map<String, Object> vals = new LinkedHashMap<>(16);
            Map<String, Integer> cts = new LinkedHashMap<>(16);
            for (TableColModel col : nullSafe(tableModel.getCols())) {
                // Each cell starts from a fresh copy of the fixed members, so the row and column
                // puts do not leak into later cells.
                Map<String, String> cellMap = new HashMap<>(fixMemberMap);
                cellMap.put(tableModel.getRowDim(), row.getNum());
                Triple<String, String, FuncColEnum> func = StringUtils.isBlank(col.getFunc()) ? null
                        : FuncColEnum.splitFuncColNumber(col.getNum());
                // A function column is computed and given type 0, which processItemChangeMember
                // treats as not editable.
                if (func != null && func.getRight() != null) {
                    vals.put(col.getNum(), calcFuncValue(modelCache, tableModel.getColDim(), cellMap, sortedDimList,
                            queryResult, func));
                    cts.put(col.getNum(), 0);
                    continue;
                }
                cellMap.put(tableModel.getColDim(), col.getNum());
                fillMissMember(cellMap, sortedDimList, modelCache);
                vals.put(col.getNum(), getCellValue(modelCache, cellMap, sortedDimList, queryResult));

                // Cell type is a bit sum: 1 when every member is a real leaf, plus 2 when that
                // leaf cell is locked, plus 4 when a rule matches. For example, a locked leaf with
                // a rule gives 7, and a non-leaf with a rule gives 4.
                int cellType = 1;
                for (Map.Entry<String, String> entry : cellMap.entrySet()) {
                    Member member = modelCache.getMember(entry.getKey(), viewMap.get(entry.getKey()), entry.getValue());
                    if (!ModelHelper.isRealLeaf(modelCache, baseViewMap, entry.getKey(), member)) {
                        cellType = 0;
                        break;
                    }
                }
                // The lock is checked only for leaf cells, so a non-leaf cell never gets the 2
                // bit.
                if (cellType == 1 && dataLockCache.isDataLock(cellMap)) {
                    cellType += 2;
                }
                if (RuleFindService.getInstance().findRuleByCell(modelId, datasetId, viewMap, cellMap) != null) {
                    cellType += 4;
                }
                cts.put(col.getNum(), cellType);
                // A column's data type comes from the metric member of the first cell that reaches
                // here. It stays null when that metric is not found, and the lookup is then tried
                // again on the next row.
                if (col.getDt() == null) {
                    String metricDim = SysDimensionEnum.Metric.getNumber();
                    Member metric = modelCache.getMember(metricDim, viewMap.get(metricDim), cellMap.get(metricDim));
                    col.setDt(metric == null ? null : metric.getDatatype());
                }
            }
            row.setVals(vals);
            row.setCts(cts);
        }
    }

    private Object calcFuncValue(IModelCacheHelper modelCache, String colDim, Map<String, String> cellMap,
                                 List<String> sortedDimList, Map<MembersKey, BGCell> queryResult,
                                 Triple<String, String, FuncColEnum> func) {
        // Both maps start from the cell's members. The current cell uses the base member, and the
        // compared cell uses the compared member, plus the Actual data type for Actual functions.
        Map<String, String> curMap = new HashMap<>(cellMap);
        curMap.put(colDim, func.getLeft());
        fillMissMember(curMap, sortedDimList, modelCache);
        Map<String, String> cmpMap = new HashMap<>(cellMap);
        cmpMap.put(colDim, func.getMiddle());
        if (func.getRight().isActual()) {
            cmpMap.put(SysDimensionEnum.DataType.getNumber(), ACTUAL_DATATYPE);
        }
        fillMissMember(cmpMap, sortedDimList, modelCache);
        // Missing, blank or non-numeric values count as zero, so a missing compared cell gives a
        // difference equal to the current value.
        BigDecimal cur = toDecimal(getCellValue(modelCache, curMap, sortedDimList, queryResult));
        BigDecimal cmp = toDecimal(getCellValue(modelCache, cmpMap, sortedDimList, queryResult));
        BigDecimal diff = cur.subtract(cmp);
        switch (func.getRight()) {
            case Y2Y_RATE:
            case M2M_RATE:
            case Y2Y_ACTUAL_RATE:
            case M2M_ACTUAL_RATE:
                // A rate is null when the compared value is zero. Otherwise it is (cur - cmp) /
                // |cmp| at 4 places, rounded HALF_UP: 120 against 100 gives 0.2000, and 80 against
                // -100 gives 180/100 = 1.8000.
                if (cmp.signum() == 0) {
                    return null;
                }
                return diff.divide(cmp.abs(), 4, RoundingMode.HALF_UP);
            // Functions that are not rates return the plain difference, for example 120 - 100 =
            // 20.
            default:
                return diff;
        }
    }

    protected BigDecimal toDecimal(Object value) {
        // Null, blank and unparsable values become zero. A BigDecimal is returned as it is, and
        // anything else is parsed from its string, so "12.5" gives 12.5.
        if (value == null || StringUtils.isBlank(value.toString())) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Copies the member's number, name, leaf flag and level; the base service passes a null parent
     * for top-level rows.
     */
    protected TableRowModel newRow(Member member, String parent) {
        TableRowModel row = new TableRowModel();
        row.setNum(member.getNumber());
        row.setName(member.getName());
        row.setLeaf(member.isLeaf());
        row.setLevel(member.getLevel());
        row.setParent(parent);
        return row;
    }

    protected List<Member> expand(IModelCacheHelper modelCache, String dim, long viewId, List<MemberModel> mems) {
        // A blank dimension or no member configuration yields an empty list, which leaves the
        // table with no rows or no columns on that axis.
        if (StringUtils.isBlank(dim) || mems == null) {
            return new ArrayList<>(16);
        }
        return ModelHelper.expandMembers(modelCache, dim, viewId, mems);
    }

    protected static <T> List<T> nullSafe(List<T> list) {
        // A non-null list is returned as it is, so changes to it reach the model; the empty list
        // made for null is not stored back.
        return list == null ? new ArrayList<>(0) : list;
    }

    @Override
    public void processChangeMember(List<CustomItem> itemList, List<CustomItem> filterItemList,
                                    Map<String, ValueDto> calcChangeMembers) {
        // calcChangeMembers is shared by all items and keyed by the cell's member key string, so a
        // later item skips edits that are older than one already recorded.
        itemList.forEach(item -> {
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            processItemChangeMember(item.getId(), tableModel, filterItemList, calcChangeMembers);
            ModelHelper.updateModel(item, tableModel);
        });
    }

    private void processItemChangeMember(String itemId, TableModel tableModel, List<CustomItem> filterItemList,
                                         Map<String, ValueDto> totalChangeMembers) {
        Long modelId = IDUtils.toLong(tableModel.getModel());
        Long datasetId = IDUtils.toLong(tableModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(Dimension::getNumber).collect(Collectors.toList());
        Map<String, String> filterDim = ModelHelper.getFilterFromSelector(itemId, filterItemList);
        Map<String, String> fixMemberMap = genFixMemberMap(nullSafe(tableModel.getDims()), filterDim);

        // 1.取出可修改（实明细、未锁定、无规则）的修改单元格
        Map<MembersKey, ValueDto> currChangeMap = new HashMap<>(16);
        for (TableRowModel row : nullSafe(tableModel.getRows())) {
            if (MapUtils.isEmpty(row.getChg())) {
                continue;
            }
            for (Map.Entry<String, Object> entry : row.getChg().entrySet()) {
                Integer cellType = row.getCts() == null ? null : row.getCts().get(entry.getKey());
                Pair<Object, Long> change = splitChangeObj(entry.getValue());
                // Only cells of type exactly 1 (real leaf, unlocked, no rule) with a non-null new
                // value are accepted; any other edit is dropped silently.
                if (cellType == null || cellType != 1 || change == null || change.getLeft() == null) {
                    continue;
                }
                Map<String, String> memberMap = new LinkedHashMap<>(fixMemberMap);
                memberMap.put(tableModel.getRowDim(), row.getNum());
                memberMap.put(tableModel.getColDim(), entry.getKey());
                fillMissMember(memberMap, sortedDimList, modelCache);
                MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
                // A missing timestamp counts as 0, so it loses to any recorded edit that has a
                // positive time.
                long changeTime = change.getRight() == null ? 0L : change.getRight();
                ValueDto valueDto = totalChangeMembers.get(getMemberKeyStr(membersKey.getKeys()));
                // An edit that is older than the recorded one is skipped, while equal times pass.
                // For example, recorded t=200 and this t=150 means skipped.
                if (valueDto != null && valueDto.getT() != null && changeTime < valueDto.getT()) {
                    continue;
                }
                currChangeMap.put(membersKey, new ValueDto(change.getLeft(), changeTime));
                if (row.getVals() != null) {
                    // The accepted value is shown in the row at once, before permission filtering.
                    row.getVals().put(entry.getKey(), change.getLeft());
                }
            }
            // Pending changes are cleared for every row that had any, even when all of its edits
            // were skipped.
            row.setChg(null);
        }

        // 2.权限过滤并记入模型
        Map<MembersKey, ValueDto> changeMap = filterPermWrite(datasetId, currChangeMap, modelCache, sortedDimList);
        if (MapUtils.isEmpty(changeMap)) {
            return;
        }
        // Only changes that survive the filter are recorded in the shared map and in the model's
        // change members.
        changeMap.forEach((key, value) -> totalChangeMembers.put(getMemberKeyStr(key.getKeys()), value));
        tableModel.setChangeMembers(mergeChangeMembers(changeMap, sortedDimList, tableModel.getChangeMembers(),
                modelCache));

        // 3.写入沙盘并执行规则链
        List<BGCell> changeCells = buildChangeCell(changeMap, sortedDimList);
        if (CollectionUtils.isEmpty(changeCells)) {
            return;
        }
        AnalysisCanvasDataset canvasDataset = getAnalysisCubeId(canvasBox.getCanvasId(), canvasBox.getId(), datasetId);
        saveToSandboxAndExecuteRuleChain(modelId, datasetId, canvasDataset, changeCells);
    }

    @Override
    public Map<Long, Pair<Long, List<BGCell>>> getCoverData(List<CustomItem> itemList, List<CustomItem> filterItemList) {
        Map<Long, Pair<Long, List<BGCell>>> dataMap = new HashMap<>(4);
        // Every item writes into the one map through buildCoverData.
        itemList.forEach(item -> {
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            buildCoverData(tableModel.getModel(), tableModel.getDataset(), tableModel.getChangeMembers(), dataMap);
        });
        return dataMap;
    }

    /**
     * 取一个维度成员在同层级中向前偏移 offset 个的成员（期间同比、环比）
     */
    protected Member getOffsetMember(IModelCacheHelper modelCache, String dim, Long viewId, String memNumber, int offset) {
        Member member = modelCache.getMember(dim, viewId, memNumber);
        if (member == null) {
            return null;
        }
        // Same-level members are taken in the order getMembers returns them. The target index is
        // index - offset: index 14 with offset 12 gives 2, and index 5 with offset 12 gives -7,
        // which returns null.
        List<Member> sameLevel = modelCache.getMembers(viewId, dim).stream()
                .filter(m -> m.getLevel() == member.getLevel()).collect(Collectors.toList());
        int index = -1;
        for (int i = 0; i < sameLevel.size(); i++) {
            if (sameLevel.get(i).getNumber().equals(memNumber)) {
                index = i;
                break;
            }
        }
        int target = index - offset;
        // The result is null when the member is not in the same-level list or the target falls
        // outside it.
        if (index < 0 || target < 0 || target >= sameLevel.size()) {
            return null;
        }
        return sameLevel.get(target);
    }

    protected List<DimensionModel> dims(TableModel tableModel) {
        return nullSafe(tableModel.getDims());
    }
}
