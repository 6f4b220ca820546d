/*
 * Saves predict cards into a sandbox view. For each card, the stored card row is loaded, and if it
 * already holds a predict model, the old change list is merged with the new one by member key. The
 * merged model is put back into the item before it is serialised. The cube write and rule chain
 * run through PredictDataService before the card rows are saved. The rows are then saved in one
 * call, which also assigns ids to new rows.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.AnalysisService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.PredictModel;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.PredictDataService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 预测卡片：把预测结果并入视界中已保存的预测修改，写入沙盘立方体并保存卡片数据
 */
public class PredictItemService {

    private static final Log log = LogFactory.getLog(PredictItemService.class);

    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> items, IFormView formView) {
        if (items == null || items.isEmpty()) {
            return;
        }
        List<String> itemIds = items.stream().map(CustomItem::getId).collect(Collectors.toList());
        // A single query loads the existing rows for all given cards of this box.
        Map<String, AnalysisCanvasBoxData> oldDataMap = AnalysisCanvasBoxDataService.getInstance()
                .querySandboxData(canvasBox.getId(), itemIds);

        List<AnalysisCanvasBoxData> saveList = new ArrayList<>(items.size());
        for (CustomItem item : items) {
            PredictModel predictModel = ModelHelper.getModel(item, PredictModel.class);
            AnalysisCanvasBoxData boxData = oldDataMap.get(item.getId());
            CustomItem oldItem = AnalysisService.toItem(boxData);
            // The merge happens only when the stored card also holds a predict model; otherwise
            // the new item is stored as sent.
            if (oldItem != null && oldItem.getC() != null
                    && oldItem.getC().containsKey(ModelHelper.getModelKey(PredictModel.class))) {
                PredictModel oldModel = ModelHelper.getModel(oldItem, PredictModel.class);
                // Writing the merged list back into the item's c makes both the JSON saved below
                // and the later cube write see the merged changes.
                predictModel.setChangeMembers(merge(predictModel, oldModel));
                ModelHelper.updateModel(item, predictModel);
            }
            // A first save for this card builds a bean without an id, so the data service looks up
            // or creates the row by box and card.
            if (boxData == null) {
                boxData = new AnalysisCanvasBoxData();
                boxData.setBoxId(canvasBox.getId());
                boxData.setItemId(item.getId());
            }
            boxData.setData(JSON.toJSONString(item));
            saveList.add(boxData);
        }

        // 写入沙盘立方体并执行规则链
        new PredictDataService(canvasBox, formView).processChangeMember(items, null, new HashMap<String, ValueDto>(16));
        AnalysisCanvasBoxDataService.getInstance().save(saveList);
        log.info("predict item saved boxId:{} items:{}", canvasBox.getId(), itemIds);
    }

    /**
     * 已保存的修改在前，本次的修改按成员覆盖
     */
    private List<Map<String, Object>> merge(PredictModel newModel, PredictModel oldModel) {
        // With no saved changes, or with a different dataset, the old changes do not apply and the
        // new list is returned as is. String.valueOf lets two null datasets compare equal.
        if (oldModel.getChangeMembers() == null || oldModel.getChangeMembers().isEmpty()
                || !String.valueOf(newModel.getDataset()).equals(String.valueOf(oldModel.getDataset()))) {
            return newModel.getChangeMembers();
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(newModel.getModel()));
        // Dimension numbers in the dataset's order, so that old and new changes produce comparable
        // member keys.
        List<String> sortedDimList = modelCache.getDimensionList(IDUtils.toLong(newModel.getDataset())).stream()
                .map(BaseCache::getNumber).collect(Collectors.toList());
        Map<MembersKey, Map<String, Object>> merged = new LinkedHashMap<>(16);
        // Old changes go in first, and new changes with an equal member key replace them in place
        // while insertion order is kept. For example, old [A=1, B=2] and new [B=5, C=3] give [A=1,
        // B=5, C=3].
        oldModel.getChangeMembers().forEach(m -> merged.put(ModelHelper.transToMembersKey(m, sortedDimList, modelCache), m));
        // A null new list leaves only the old changes.
        if (newModel.getChangeMembers() != null) {
            newModel.getChangeMembers().forEach(m -> merged.put(ModelHelper.transToMembersKey(m, sortedDimList, modelCache), m));
        }
        return new ArrayList<>(merged.values());
    }
}
