/*
 * Writes forecast output back into the model. write chooses the target by canvas id. Without one,
 * writeToBase turns each prediction series into leaf cells scaled by the data unit, saves them,
 * and runs forecast-type rule chains on the cells the save changed. With one, writeToSandboxData
 * stores change members built from the predictions as the forecast card item of the sandbox box.
 * clearSandboxPredData empties that same card item, which is found by the same fixed item id.
 */
package kd.epm.eb.business.forecast;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.business.analysiscanvas.item.PredictItemService;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.PredictModel;
import kd.epm.eb.business.analysiscanvas.query.PredictDataService;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;

public class WriteService {
    private static final Log log = LogFactory.getLog(WriteService.class);
    private static final String LOG_PREFIX = "EB-FORECAST-WRITE";

    /**
     * Holder class: the singleton is created lazily on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class InnerClass {
        private static final WriteService instance = new WriteService();
    }

    public static WriteService getInstance() {
        return InnerClass.instance;
    }

    private WriteService() {
    }

    public void write(long modelId, long datasetId, Long canvasId, Long sandboxId, List<PredModel> predModels) {
        // Only canvasId picks the target; sandboxId is passed on only to the sandbox path.
        if (IDUtils.isEmptyLong(canvasId)) {
            this.writeToBase(modelId, datasetId, predModels);
        } else {
            this.writeToSandboxData(modelId, datasetId, canvasId, sandboxId, predModels);
        }
    }

    /**
     * 按照默认视图写入数据
     */
    public void writeToBase(long modelId, long datasetId, List<PredModel> predModels) {
        Stopwatch totalStopwatch = Stopwatch.createStarted();

        // 获取维度信息
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The dataset's dimension order fixes how each cell's member map is laid out. baseViewMap
        // gives, per dimension, the view used for the leaf check below.
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Map<String, Long> baseViewMap = modelCache.getViewsByDataSetIncludeBase(datasetId);

        // 构建写入参数
        List<BGCell> bgCellList = new ArrayList<>(64);
        for (PredModel predModel : predModels) {
            List<String> predIndexNumberList = predModel.getPredIndexNumberList();
            List<Double> predDataList = predModel.getPredDataList();
            List<String> members = predModel.getMembers();
            // predIndexNumberList and predDataList are parallel: entry i is a period number and
            // the predicted value for that period.
            for (int i = 0; i < predIndexNumberList.size(); i++) {
                Double predValue = predDataList.get(i);
                // A missing prediction skips only that period.
                if (predValue == null) {
                    continue;
                }
                String periodNumber = predIndexNumberList.get(i);
                Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
                // The counter advances only on non-period dimensions, so members holds one entry
                // per non-period dimension in sortedDimList order. For example, dims [Entity,
                // BudgetPeriod, Account] with members [E1, A1] and period P1 give {Entity=E1,
                // BudgetPeriod=P1, Account=A1}. Dimensions past the end of members get their none
                // member. An AtomicInteger is used because the lambda cannot reassign a captured
                // local.
                AtomicInteger index = new AtomicInteger(0);
                sortedDimList.forEach(dim -> {
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
                        memberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
                    } else {
                        int j = index.getAndIncrement();
                        if (j >= members.size()) {
                            Dimension dimension = modelCache.getDimension(dim);
                            memberMap.put(dim, dimension.getNoneNumber());
                        } else {
                            memberMap.put(dim, members.get(j));
                        }
                    }
                });
                // Cells that a business rule covers are skipped, and the series goes on with the
                // next period.
                boolean hasRule = RuleFindService.getInstance().checkCellDetailHasRule(modelId, datasetId, memberMap);
                if (hasRule) {
                    // 过滤有业务规则的数据
                    continue;
                }
                String metricType = ModelHelper.getMetricType(memberMap, modelCache);
                // A non-numeric metric ends this model's series with break, so its later periods
                // are not written either. The next PredModel is still processed.
                if (!MetricDataTypeEnum.isNumber(metricType)) {
                    // 非数值
                    break;
                }
                boolean notLeaf = false;
                // Each member must resolve in its dimension's view and be a leaf. A missing or
                // non-leaf member also ends this model's series.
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
                // 内置预测的时候，不使用bigDecimal的获取方式。直接根据单位计算实际值
                BigDecimal dataUnitNum = new BigDecimal(predModel.getDataUnit());
                // The prediction is multiplied by the unit; for example, 12.345 with unit 1000
                // becomes 12345.000.
                BigDecimal newData = this.getValueWithDataUnit(dataUnitNum, predValue);
                bgCellList.add(new BGCell(memberMap, newData));
            }
        }
        log.info("{} doWrite datas:{}", LOG_PREFIX, bgCellList);

        // With no cells to write, both the save and the rule run are skipped.
        if (CollectionUtils.isEmpty(bgCellList)) {
            return;
        }

        // 写入参数
        SaveRequest request = new SaveRequest(modelId, datasetId, bgCellList);
        SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
        // The save returns the cells it changed, and those cells, not the whole request, drive the
        // forecast rule chain below.
        List<BGCell> changedCells = saveBizTemplate.doService(request);
        log.info("{} doWrite Save modelId:{} datasetId:{} dataSize:{} cost:{}ms", LOG_PREFIX, modelId, datasetId, bgCellList.size(), totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
        // Restarting the stopwatch lets the next log line time only the rule execution.
        totalStopwatch.reset().start();

        // 执行预测类型的公式
        RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId, changedCells, RuleExecuteTypeEnum.FORECAST.getType());
        log.info("{} executeRuleChain modelId:{} datasetId:{} cost:{}ms", LOG_PREFIX, modelId, datasetId, totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * 将预测数据写入沙盘的"基础预测"卡片
     */
    public void writeToSandboxData(long modelId, long datasetId, long canvasId, long sandboxId, List<PredModel> predModels) {
        // 存储本次变化
        AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(sandboxId);
        PredictDataService predictDataService = new PredictDataService(canvasBox, null);
        // Converts the predictions into change-member maps for this model and dataset; these maps
        // are the payload stored in the card.
        List<Map<String, Object>> changeMembers = predictDataService.buildChangeMember(modelId, datasetId, predModels);
        log.info("{} modelId:{} datasetId:{} canvasId:{} boxId:{} saveChangeMember datas:{}", LOG_PREFIX, modelId, datasetId, canvasId, sandboxId, changeMembers);

        // 保存到桌面数据中
        PredictModel predictModel = new PredictModel();
        predictModel.setModel(String.valueOf(modelId));
        predictModel.setDataset(String.valueOf(datasetId));
        predictModel.setChangeMembers(changeMembers);

        CustomItem customItem = new CustomItem();
        // 预测卡片的固定标识
        customItem.setId(String.valueOf(10000L));
        // The model is stored under the key "predictModel" in the item's content.
        customItem.setC(new JSONObject().fluentPut("predictModel", predictModel));

        PredictItemService predictItemService = new PredictItemService();
        predictItemService.saveDataIntoBox(canvasBox, Collections.singletonList(customItem), null);
    }

    /**
     * 清理沙盘中的预测成果
     */
    public void clearSandboxPredData(long canvasId, long sandboxId) {
        String itemId = String.valueOf(10000L);
        // Reads only the forecast card item of this sandbox, keyed by item id.
        Map<String, AnalysisCanvasBoxData> boxDataMap = AnalysisCanvasBoxDataService.getInstance().querySandboxData(sandboxId, Collections.singletonList(itemId));
        AnalysisCanvasBoxData boxData = boxDataMap.get(itemId);
        if (boxData != null) {
            // The record is kept and its data is replaced by an empty JSON object. If the sandbox
            // has no such item, nothing is saved.
            boxData.setData(new JSONObject().toJSONString());
            AnalysisCanvasBoxDataService.getInstance().save(Collections.singletonList(boxData));
        }
    }

    /**
     * Converts the double with BigDecimal.valueOf and scales it by the unit. A null value or null
     * unit yields null.
     */
    private BigDecimal getValueWithDataUnit(BigDecimal unit, Double value) {
        if (value == null || unit == null) {
            return null;
        }
        return BigDecimal.valueOf(value).multiply(unit);
    }
}
