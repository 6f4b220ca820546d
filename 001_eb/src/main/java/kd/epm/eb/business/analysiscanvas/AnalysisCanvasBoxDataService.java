/*
 * Reads and writes the per-card data rows of one canvas view (box) in the box-data entity.
 * querySandboxData turns query rows into beans keyed by card id. save turns beans back into entity
 * objects, reusing an existing row found by id or else by box plus card id, then writes the stored
 * ids back onto the beans. Callers reach both methods through the lazily created singleton.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;

/**
 * 视界中卡片数据的存取，实体 eb_analysiscanvasboxdata {boxid, itemid, data}
 */
public class AnalysisCanvasBoxDataService {

    /**
     * Columns read for each row; querySandboxData copies every one of them into the bean.
     */
    private static final String FIELDS = "id, boxid, itemid, data";

    /**
     * Holder idiom: the JVM initialises this class on the first getInstance call, which gives a
     * lazy, thread-safe singleton without explicit locking.
     */
    private static class InnerClass {
        private static final AnalysisCanvasBoxDataService instance = new AnalysisCanvasBoxDataService();
    }

    public static AnalysisCanvasBoxDataService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCanvasBoxDataService() {
    }

    /**
     * 查询视界中卡片的数据
     *
     * @param boxId   视界id
     * @param itemIds 卡片id，为空时查询全部卡片
     * @return 卡片id -> 数据
     */
    public Map<String, AnalysisCanvasBoxData> querySandboxData(long boxId, List<String> itemIds) {
        QFilter filter = new QFilter("boxid", "=", boxId);
        // A null or empty itemIds list adds no card filter, so every card row of the box is
        // returned.
        if (itemIds != null && !itemIds.isEmpty()) {
            filter.and("itemid", "in", itemIds);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(AnalysisCanvasConstants.ENTITY_BOX_DATA, FIELDS,
                filter.toArray(), "id");
        // The map keeps the query's id order. If two rows share a card id, the later row (higher
        // id) replaces the earlier one under that key.
        Map<String, AnalysisCanvasBoxData> result = new LinkedHashMap<>(rows.size());
        for (DynamicObject row : rows) {
            AnalysisCanvasBoxData data = new AnalysisCanvasBoxData();
            data.setId(row.getLong("id"));
            data.setBoxId(row.getLong("boxid"));
            data.setItemId(row.getString("itemid"));
            data.setData(row.getString("data"));
            result.put(data.getItemId(), data);
        }
        return result;
    }

    /**
     * 保存卡片数据；没有id时按视界和卡片找到已有记录，找不到则新增
     */
    public void save(List<AnalysisCanvasBoxData> dataList) {
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        DynamicObject[] objs = new DynamicObject[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            AnalysisCanvasBoxData data = dataList.get(i);
            DynamicObject obj = null;
            Long id = data.getId();
            // A null or zero id marks a bean that has not been saved yet. Looking up an existing
            // row for the same box and card lets the save update that row instead of adding a
            // second one.
            if (id == null || id == 0L) {
                AnalysisCanvasBoxData old = querySandboxData(data.getBoxId(),
                        java.util.Collections.singletonList(data.getItemId())).get(data.getItemId());
                id = old == null ? null : old.getId();
            }
            if (id != null && id != 0L) {
                obj = BusinessDataServiceHelper.loadSingle(id, AnalysisCanvasConstants.ENTITY_BOX_DATA);
            }
            // This also covers an id whose row no longer loads. Unlike the box service, the stale
            // id is not copied onto the new object.
            if (obj == null) {
                obj = BusinessDataServiceHelper.newDynamicObject(AnalysisCanvasConstants.ENTITY_BOX_DATA);
            }
            obj.set("boxid", data.getBoxId());
            obj.set("itemid", data.getItemId());
            obj.set("data", data.getData());
            objs[i] = obj;
        }
        Object[] saved = SaveServiceHelper.save(objs);
        // Saved objects are paired with beans by position. The double bound keeps the index inside
        // both arrays if their lengths ever differ.
        for (int i = 0; i < saved.length && i < dataList.size(); i++) {
            dataList.get(i).setId(((DynamicObject) saved[i]).getLong("id"));
        }
    }
}
