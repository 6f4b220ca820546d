/*
 * Writes a sandbox view's card changes back into budget data. coverData checks that the box
 * belongs to the canvas and loads every card row of the box. Each row is parsed with toItem, and
 * getVarService picks a card service from the model key in the item's c. The cover cells of all
 * cards are grouped by dataset, and each group is permission-filtered, saved through
 * SaveBizTemplate, and passed to the rule chain. toItem is static and is also used by
 * PredictItemService to read stored card JSON.
 */
package kd.epm.eb.business.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.PredictModel;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.business.analysiscanvas.query.IVarService;
import kd.epm.eb.business.analysiscanvas.query.PredictDataService;
import kd.epm.eb.business.analysiscanvas.query.SliderDataService;
import kd.epm.eb.business.analysiscanvas.query.table.Table2DataService;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 画布的整体操作：用视界中卡片的修改覆盖基线数据
 */
public class AnalysisService {

    private static final Log log = LogFactory.getLog(AnalysisService.class);

    private static class InnerClass {
        private static final AnalysisService instance = new AnalysisService();
    }

    public static AnalysisService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisService() {
    }

    /**
     * 把视界中各卡片修改过的单元格写入预算数据（有写权限的部分），并执行规则链
     */
    public void coverData(long canvasId, long boxId, IFormView formView) {
        AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(boxId);
        // Rejects a box that does not exist or that belongs to a different canvas; the Long canvas
        // id is unboxed for the comparison with canvasId.
        if (canvasBox == null || canvasBox.getCanvasId() == null || canvasBox.getCanvasId() != canvasId) {
            throw new KDBizException(ResManager.loadResFormat("视界[%1]不存在。", "AnalysisService_40",
                    "epm-eb-business", boxId));
        }
        // A null itemIds argument means every card of the box is loaded.
        Map<String, AnalysisCanvasBoxData> boxDataMap = AnalysisCanvasBoxDataService.getInstance()
                .querySandboxData(boxId, null);
        // Keyed by dataset id. The pair's left holds the model id and its right holds the cells
        // from every card that targets that dataset.
        Map<Long, Pair<Long, List<BGCell>>> coverData = new HashMap<>(4);
        for (AnalysisCanvasBoxData boxData : boxDataMap.values()) {
            CustomItem item = toItem(boxData);
            // Skips rows with blank data or JSON that has no c object.
            if (item == null) {
                continue;
            }
            IVarService varService = getVarService(canvasBox, item, formView);
            // Skips cards whose c holds none of the var, predict or table model keys.
            if (varService == null) {
                continue;
            }
            Map<Long, Pair<Long, List<BGCell>>> itemData = varService.getCoverData(Collections.singletonList(item), null);
            // The first card seen for a dataset fixes the model id and a new list; later cards
            // append their cells to that same list.
            itemData.forEach((datasetId, pair) -> coverData
                    .computeIfAbsent(datasetId, k -> Pair.of(pair.getLeft(), new ArrayList<>(16)))
                    .getRight().addAll(pair.getRight()));
        }

        coverData.forEach((datasetId, pair) -> {
            List<BGCell> cells = pair.getRight();
            if (CollectionUtils.isEmpty(cells)) {
                return;
            }
            Long modelId = pair.getLeft();
            SaveRequest request = new SaveRequest(modelId, datasetId, cells);
            // Permission filtering runs on the request before saving. If it leaves no data,
            // nothing is saved for this dataset and no rules run.
            AlgoCalcUtils.filterPermWrite(request, ModelCacheContext.getOrCreate(modelId));
            if (CollectionUtils.isEmpty(request.getDatas())) {
                return;
            }
            // Only the cells actually saved are passed to the rule chain, which runs with the
            // analysis execution type.
            List<BGCell> saveCells = SaveBizTemplate.newInstance().doService(request);
            RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId, saveCells,
                    RuleExecuteTypeEnum.ANALYSIS.getType());
            // Logs 0 when the save returned null.
            log.info("analysis canvas cover data canvasId:{} boxId:{} datasetId:{} size:{}", canvasId, boxId,
                    datasetId, saveCells == null ? 0 : saveCells.size());
        });
    }

    /**
     * 由卡片模型找到可写的卡片服务
     */
    public IVarService getVarService(AnalysisCanvasBox canvasBox, CustomItem item, IFormView formView) {
        JSONObject c = item.getC();
        if (c == null) {
            return null;
        }
        // Keys are tested in this order, so a c holding several model keys gets the slider service
        // first, then predict, then table.
        if (c.containsKey(ModelHelper.getModelKey(VarModel.class))) {
            return new SliderDataService(canvasBox, formView);
        } else if (c.containsKey(ModelHelper.getModelKey(PredictModel.class))) {
            return new PredictDataService(canvasBox, formView);
        } else if (c.containsKey(ModelHelper.getModelKey(TableModel.class))) {
            return new Table2DataService(canvasBox, formView);
        }
        return null;
    }

    /**
     * 卡片数据保存为卡片的 JSON
     */
    public static CustomItem toItem(AnalysisCanvasBoxData boxData) {
        // A null row or blank data gives null, and callers treat that as "no card".
        if (boxData == null || StringUtils.isBlank(boxData.getData())) {
            return null;
        }
        JSONObject json = JSON.parseObject(boxData.getData());
        // Stored JSON without a c object is not treated as a card.
        if (json == null || json.getJSONObject("c") == null) {
            return null;
        }
        CustomItem item = json.toJavaObject(CustomItem.class);
        // Falls back to the row's card id when the JSON has none, so the item can still be matched
        // to its row.
        if (item.getId() == null) {
            item.setId(boxData.getItemId());
        }
        return item;
    }
}
