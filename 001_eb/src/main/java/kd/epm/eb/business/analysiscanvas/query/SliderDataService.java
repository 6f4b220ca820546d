/*
 * Serves canvas slider items, where one variable dimension lists several members as slider entries
 * and the other dimensions are fixed. A fixed dimension takes its single configured member or the
 * member chosen in a filter selector. buildQueryDim adds each item's cells to a QueryDto shared
 * through dtoList. processQueryResult must run after it, fetching the same QueryDto with the same
 * arguments to fill each entry's value, cell-type flags and data type. processChangeMember turns
 * entries the user changed into permission-filtered change members, merges them into the model and
 * writes them to the sandbox before running the rule chain. Items coordinate through a shared map
 * that keeps the newest value per cell.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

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
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.business.analysiscanvas.model.VarRange;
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
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.tuple.Pair;

public class SliderDataService extends AbstractDataService implements IVarService {


    public SliderDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }


    /**
     * Works per item. The QueryDto for a model, dataset and view map is looked up in dtoList, so
     * items sharing these merge their dimensions into one query.
     */
    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList,
                              List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            try {
                VarModel varModel = ModelHelper.getModel(item, VarModel.class);
                Long modelId = IDUtils.toLong(varModel.getModel());
                long datasetId = IDUtils.toLong(varModel.getDataset());
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

                //从过滤器中取其他维度（视图+成员）
                Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
                JSONObject dimensionViews = varModel.getDimensionViews();
                Map<String, Long> viewMap = getViewMap(dimensionViews);

                //查询维度
                Map<String, Set<String>> queryDim = new HashMap<>(20);
                //滑动条取所有成员
                Set<String> varDimMemSet = new HashSet<>(varModel.getVars().size());
                for (VarRange var : varModel.getVars()) {
                    varDimMemSet.add(var.getNum());
                }
                queryDim.put(varModel.getVarDim(), varDimMemSet);
                //其他维度筛选+非筛选
                setOtherDim(varModel.getDims(), filterDim, queryDim);

                // If any step in this try block throws AnalysisCanvasException, the item adds
                // nothing to dtoList. Its code is set to the exception's code, or 1 when none is
                // given, so processQueryResult will skip it. Other items still proceed.
                checkQueryDim(queryDim, viewMap, modelCache, datasetId);

                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
            } catch (AnalysisCanvasException e) {
                item.setCode(e.getCode() != null ? e.getCode() : 1);
                item.setMsg(e.getMessage());
            }
        });
    }

    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList,
                                   List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            // Skips items that failed in buildQueryDim, because no query was merged for them.
            if (!item.isSuccess()) {
                return;
            }
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            Long modelId = IDUtils.toLong(varModel.getModel());
            Long datasetId = IDUtils.toLong(varModel.getDataset());

            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
            JSONObject dimensionViews = varModel.getDimensionViews();
            Map<String, Long> viewMap = getViewMap(dimensionViews);

            // Builds the view map in the same way as buildQueryDim, so this lookup returns the
            // QueryDto filled for this item.
            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
            Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();
            Map<String, String> fixMemberMap = genFixMemberMap(varModel.getDims(), filterDim);
            setRelQueryFixMember(optType, fixMemberMap, calcParam);
            processModelResult(varModel, fixMemberMap, queryResult);
            ModelHelper.updateModel(item, varModel);
        });
    }

    /**
     * Gives each slider entry its value (V), its cell-type flags (Ct) and the data type of its
     * metric member (Dt).
     */
    private void processModelResult(BaseModel baseModel, Map<String, String> fixMemberMap, Map<MembersKey, BGCell> queryResult) {
        VarModel varModel = (VarModel) baseModel;
        JSONObject dimensionViews = varModel.getDimensionViews();
        Map<String, Long> viewMap = getViewMap(dimensionViews);
        long modelId = IDUtils.toLong(varModel.getModel());
        long datasetId = IDUtils.toLong(varModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        Map<String, Long> baseViewMap = modelCache.getViewsByDataSetIncludeBase(datasetId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        //排好序的维度集合
        List<String> sortedDimList = allDims.stream().map(Dimension::getNumber).collect(Collectors.toList());

        Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);

        //逐个变量取单元格的值和类型
        for (VarRange var : varModel.getVars()) {
            queryCellMap.put(varModel.getVarDim(), var.getNum());
            //填充缺失维度
            fillMissMember(queryCellMap, sortedDimList, modelCache);

            Object value = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
            var.setV(value);
            //单元格类型标识，1实细、2锁定、4有规则
            int cellType = 1;
            //检查是否全部为实明细成员
            for (Map.Entry<String, String> entry : queryCellMap.entrySet()) {
                String dimNumber = entry.getKey();
                String memNumber = entry.getValue();
                // Members are resolved in the item's own views, and the leaf check uses the
                // dataset's base views.
                Long viewId = viewMap.get(dimNumber);
                Member member = modelCache.getMember(dimNumber, viewId, memNumber);
                boolean realLeaf = ModelHelper.isRealLeaf(modelCache, baseViewMap, dimNumber, member);
                if (!realLeaf) {
                    cellType = 0;
                    break;
                }
            }
            if (cellType == 1) {
                // The lock check runs only for real leaf cells, so a non-leaf cell never carries
                // the lock bit.
                IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModelId);
                boolean isLock = dataLockCache.isDataLock(queryCellMap);
                if (isLock) {
                    cellType += 2;
                }
            }
            RuleDto ruleDto = RuleFindService.getInstance().findRuleByCell(modelId, datasetId, viewMap, queryCellMap);
            if (ruleDto != null) {
                cellType += 4;
            }
            var.setCt(cellType);

            // The Metric member in queryCellMap must resolve in the item's view, because its data
            // type is read without a null check.
            String dimNumber = SysDimensionEnum.Metric.getNumber();
            String memNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
            Long viewId = viewMap.get(dimNumber);
            Member metricMember = modelCache.getMember(dimNumber, viewId, memNumber);
            var.setDt(metricMember.getDatatype());
        }
    }

    /**
     * Runs each item with the shared calcChangeMembers map and writes the item's updated VarModel
     * back to it.
     */
    @Override
    public void processChangeMember(List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, ValueDto> calcChangeMembers) {
        itemList.forEach(item -> {
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            processItemChangeMember(item.getId(), varModel, filterItemList, calcChangeMembers);
            ModelHelper.updateModel(item, varModel);
        });
    }

    private void processItemChangeMember(String itemId, VarModel varModel, List<CustomItem> filterItemList, Map<String, ValueDto> totalChangeMembers) {
        Long modelId = IDUtils.toLong(varModel.getModel());
        Long datasetId = IDUtils.toLong(varModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        //排好序的维度集合
        List<String> sortedDimList = allDims.stream().map(Dimension::getNumber).collect(Collectors.toList());

        Map<String, String> filterDim = ModelHelper.getFilterFromSelector(itemId, filterItemList);
        String varDim = varModel.getVarDim();
        // Duplicate dimension entries keep the last one.
        Map<String, DimensionModel> modelDimMap = varModel.getDims().stream()
                .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));

        Map<String, Set<String>> queryDim = new HashMap<>(20);
        //1.遍历vars取出ct=1的成员，转换为membersKey列表
        Map<MembersKey, ValueDto> currChangeMap = new HashMap<>(varModel.getVars().size());
        varModel.getVars().forEach(var -> {
            //单元格类型标识，1实细、2锁定、4有规则
            if (var.getCt() == null || var.getCt() != 1 || var.getV() == null || BooleanUtils.isNotTrue(var.getC())) {
                return;
            }
            // Clearing C means a later call will not pick up the same entry again unless the user
            // changes it once more.
            var.setC(Boolean.FALSE);
            Map<String, String> memberMap = new LinkedHashMap<>(allDims.size());
            for (Dimension dim : allDims) {
                String dimNumber = dim.getNumber();
                String memNumber;
                if (dimNumber.equals(varDim)) {
                    memNumber = var.getNum();
                } else {
                    DimensionModel dimModel = modelDimMap.get(dimNumber);
                    if (dimModel != null) {
                        //其他维度单成员时取该成员，否则使用过滤器中选择的成员
                        if (dimModel.getS()) {
                            MemberModel member = dimModel.getMems().get(0);
                            memNumber = member.getNum();
                        } else {
                            memNumber = filterDim.get(dimNumber);
                        }
                    } else {
                        //未配置的维度使用默认成员
                        Dimension dimension = modelCache.getDimension(dimNumber);
                        memNumber = dimension.getNoneNumber();
                    }
                }
                memberMap.put(dimNumber, memNumber);
            }
            memberMap.forEach((key, value) -> {
                Set<String> queryMemSet = queryDim.computeIfAbsent(key, v -> new HashSet<>(8));
                queryMemSet.add(value);
            });

            MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
            ValueDto valueDto = totalChangeMembers.get(getMemberKeyStr(membersKey.getKeys()));
            // Skips the entry only when its time is strictly older than the recorded change for
            // the same cell, such as 999 against 1000.
            if (valueDto != null && valueDto.getT() != null && var.getT() < valueDto.getT()) {
                return;
            }
            currChangeMap.put(membersKey, new ValueDto(var.getV(), var.getT().longValue()));
        });

        //2.权限过滤，无写权限去除
        Map<MembersKey, ValueDto> changeMap = filterPermWrite(datasetId, currChangeMap, modelCache, sortedDimList);
        if (MapUtils.isNotEmpty(changeMap)) {
            changeMap.forEach((key, value) -> {
                ValueDto dto = totalChangeMembers.put(getMemberKeyStr(key.getKeys()), value);
            });
            //3.添加到模型值
            List<Map<String, Object>> changeMembers = mergeChangeMembers(changeMap, sortedDimList, varModel.getChangeMembers(), modelCache);
            varModel.setChangeMembers(changeMembers);
        }

        // Stored change members that were not handled in this call are added, so earlier edits are
        // written to the sandbox again together with the new ones.
        if (CollectionUtils.isNotEmpty(varModel.getChangeMembers())) {
            varModel.getChangeMembers().forEach(memberMap -> {
                MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
                if (changeMap.containsKey(membersKey)) {
                  return;
                }
                // A cell already recorded in totalChangeMembers was handled by another item or
                // earlier in this pass, so it is not added a second time.
                if (totalChangeMembers.containsKey(getMemberKeyStr(membersKey.getKeys()))) {
                    return;
                }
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
        }
        if (MapUtils.isEmpty(changeMap)) {
            return;
        }

        //4.查询现场数据+沙盘+规则链计算并保存
        List<BGCell> changeCells = buildChangeCell(changeMap, sortedDimList);
        if (CollectionUtils.isEmpty(changeCells)) {
            return;
        }
        AnalysisCanvasDataset canvasDataset = getAnalysisCubeId(canvasBox.getCanvasId(), canvasBox.getId(), datasetId);
        saveToSandboxAndExecuteRuleChain(modelId, datasetId, canvasDataset, changeCells);
    }

    /**
     * dataMap is shared by all items, and each item's stored change members are added through
     * buildCoverData.
     */
    @Override
    public Map<Long, Pair<Long, List<BGCell>>> getCoverData(List<CustomItem> itemList, List<CustomItem> filterItemList) {
        Map<Long, Pair<Long, List<BGCell>>> dataMap = new HashMap<>(4);
        itemList.forEach(item -> {
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            buildCoverData(varModel.getModel(), varModel.getDataset(), varModel.getChangeMembers(), dataMap);
        });
        return dataMap;
    }
}
