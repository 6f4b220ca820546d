/*
 * Turns forecast results into cell-level value changes and replays the stored changes of each
 * forecast item into the analysis sandbox. buildChangeMember gives each predicted period value a
 * full member combination in the dataset's dimension order. It drops cells that carry a business
 * rule, have a non-numeric metric or use non-leaf members, scales each value by the data unit and
 * keeps only cells the user may write. processChangeMember and getCoverData then work from the
 * change members stored on each item's PredictModel. Items share a map keyed by member-key string,
 * and across all items it keeps only the newest value per cell.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.PredictModel;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PredictDataService extends AbstractDataService implements IVarService {


    public PredictDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }


    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList,
                              List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // 预测项不需要查询
    }

    /**
     * Left empty like buildQueryDim, so nothing is written back to forecast items after a query
     * runs.
     */
    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList,
                                   List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {

    }

    /**
     * Expects predDataList to hold at least as many entries as predIndexNumberList, read by the
     * same index. Returns an immutable empty list when no cell survives the filters or the
     * permission check.
     */
    public List<Map<String, Object>> buildChangeMember(long modelId, long datasetId, List<PredModel> predModels) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        //排好序的维度集合
        List<String> sortedDimList = allDims.stream().map(Dimension::getNumber).collect(Collectors.toList());
        Map<String, Long> baseViewMap = modelCache.getViewsByDataSetIncludeBase(datasetId);

        // Keyed by MembersKey, so when two forecast models produce the same cell, the later
        // model's value replaces the earlier one.
        Map<MembersKey, ValueDto> currChangeMap = new HashMap<>(50);
        for (PredModel predModel : predModels) {
            List<String> predIndexNumberList = predModel.getPredIndexNumberList();
            List<Double> predDataList = predModel.getPredDataList();
            List<String> members = predModel.getMembers();
            // 覆盖成员
            for (int i = 0; i < predIndexNumberList.size(); i++) {
                Double predValue = predDataList.get(i);
                if (predValue == null) {
                    continue;
                }
                String periodNumber = predIndexNumberList.get(i);
                // Dimensions other than the budget period take members from the members list by
                // position, skipping the period slot. For example, dims [Entity, BudgetPeriod,
                // Metric], members [E1, M1] and period P1 give {Entity=E1, BudgetPeriod=P1,
                // Metric=M1}. The AtomicInteger serves as a counter the lambda can change.
                Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
                AtomicInteger index = new AtomicInteger(0);
                sortedDimList.forEach(dim -> {
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
                        memberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
                    } else {
                        int j = index.getAndIncrement();
                        if (j >= members.size()) {// 可能某个维度没有选成员，直接使用默认成员
                            Dimension dimension = modelCache.getDimension(dim);
                            memberMap.put(dim, dimension.getNoneNumber());
                        }else{
                            memberMap.put(dim, members.get(j));
                        }
                    }
                });

                //过滤规则单元格
                boolean hasRule = RuleFindService.getInstance().checkCellDetailHasRule(modelId, datasetId, memberMap);
                if (hasRule) {
                    continue;
                }
                //过滤非数值指标
                String metricType = ModelHelper.getMetricType(memberMap, modelCache);
                if (!MetricDataTypeEnum.isNumber(metricType)) {
                    break;
                }
                //过滤非实维度
                boolean notLeaf = false;
                // Each member is resolved in the dataset's base view for its dimension. A member
                // that is not found or has children ends this model's period loop through the
                // break below.
                for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    String memNumber = entry.getValue();
                    Long viewId = baseViewMap.get(dimNumber);
                    Member realMember = modelCache.getMember(dimNumber, viewId, memNumber);
                    if (realMember == null || !realMember.isLeaf()) {
                        notLeaf = true;
                        break;
                    }
                }
                if (notLeaf) {
                    break;
                }
                //预测值乘以数据单位得到真实值
                BigDecimal dataUnitNum = new BigDecimal(predModel.getDataUnit());
                BigDecimal newData = BigDecimal.valueOf(predValue).multiply(dataUnitNum);
                //构造变更数据
                MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
                // The current time becomes the change time that processChangeMember compares
                // against, so the newest write of a cell wins.
                currChangeMap.put(membersKey, new ValueDto(newData.toString(), System.currentTimeMillis()));
            }
        }

        //权限过滤
        Map<MembersKey, ValueDto> changeMap = filterPermWrite(datasetId, currChangeMap, modelCache, sortedDimList);
        List<Map<String, Object>> changeMembers = Collections.emptyList();
        if (MapUtils.isNotEmpty(changeMap)) {
            changeMembers = mergeChangeMembers(changeMap, sortedDimList, null, modelCache);
        }
        return changeMembers;
    }

    /**
     * calcChangeMembers is shared across all items and maps a member-key string to the newest
     * ValueDto seen so far. Each item's updated model is written back after its changes are
     * processed.
     */
    @Override
    public void processChangeMember(List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, ValueDto> calcChangeMembers) {
        itemList.forEach(item -> {
            PredictModel predictModel = ModelHelper.getModel(item, PredictModel.class);
            processItemChangeMember(predictModel, calcChangeMembers);
            ModelHelper.updateModel(item, predictModel);
        });
    }

    /**
     * Does nothing when the model has no stored change members. Otherwise it re-applies them to
     * the sandbox, except entries that a newer change in totalChangeMembers supersedes.
     */
    private void processItemChangeMember(PredictModel predictModel, Map<String, ValueDto> totalChangeMembers) {
        if (CollectionUtils.isEmpty(predictModel.getChangeMembers())) {
            return;
        }
        Long modelId = IDUtils.toLong(predictModel.getModel());
        Long datasetId = IDUtils.toLong(predictModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        //排好序的维度集合
        List<String> sortedDimList = allDims.stream().map(Dimension::getNumber).collect(Collectors.toList());

        Map<String, Set<String>> queryDim = new HashMap<>(20);
        //1.getChangeMembers转membersKey
        Map<MembersKey, ValueDto> changeMap = new HashMap<>(50);
        predictModel.getChangeMembers().forEach(memberMap -> {
            MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
            // "_t" holds the change time and defaults to 0 when absent. An entry is skipped only
            // when it is strictly older: with a recorded time of 1000, times 999 or 0 are skipped,
            // while 1000 is kept.
            long changeTime = Long.parseLong(memberMap.getOrDefault("_t", 0L).toString());
            ValueDto valueDto = totalChangeMembers.get(getMemberKeyStr(membersKey.getKeys()));
            if (valueDto != null && valueDto.getT() != null && changeTime < valueDto.getT()) {
                return;
            }
            // "_v" holds the changed value as stored in the member map.
            changeMap.put(membersKey, new ValueDto(memberMap.get("_v"), Long.parseLong(memberMap.getOrDefault("_t", 0L).toString())));

            for (Dimension dim : allDims) {
                String dimNumber = dim.getNumber();
                Object memNumber = memberMap.get(dimNumber);
                if (memNumber == null) {
                    Dimension dimension = modelCache.getDimension(dimNumber);
                    memNumber = dimension.getNoneNumber();
                }
                Set<String> queryMemSet = queryDim.computeIfAbsent(dimNumber, s -> new HashSet<>(8));
                queryMemSet.add(memNumber.toString());
            }
        });
        if (MapUtils.isEmpty(changeMap)) {
            return;
        }

        //2.记录到总变更集合
        changeMap.forEach((key, value) -> {
            ValueDto dto = totalChangeMembers.put(getMemberKeyStr(key.getKeys()), value);
        });

        //3.查询现场数据+沙盘+规则链计算并保存
        List<BGCell> changeCells = buildChangeCell(changeMap, sortedDimList);
        if (CollectionUtils.isEmpty(changeCells)) {
            return;
        }
        AnalysisCanvasDataset canvasDataset = getAnalysisCubeId(canvasBox.getCanvasId(), canvasBox.getId(), datasetId);
        saveToSandboxAndExecuteRuleChain(modelId, datasetId, canvasDataset, changeCells);
    }

    /**
     * dataMap is shared by all items, and buildCoverData adds each item's stored change members to
     * it.
     */
    @Override
    public Map<Long, Pair<Long, List<BGCell>>> getCoverData(List<CustomItem> itemList, List<CustomItem> filterItemList) {
        Map<Long, Pair<Long, List<BGCell>>> dataMap = new HashMap<>(4);
        itemList.forEach(item -> {
            PredictModel predictModel = ModelHelper.getModel(item, PredictModel.class);
            buildCoverData(predictModel.getModel(), predictModel.getDataset(), predictModel.getChangeMembers(), dataMap);
        });
        return dataMap;
    }
}
