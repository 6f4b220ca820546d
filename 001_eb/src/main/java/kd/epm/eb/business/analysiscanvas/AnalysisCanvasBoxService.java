/*
 * Persists the views (boxes) of an analysis canvas in the box entity and maps rows to
 * AnalysisCanvasBox beans through toBox. Queries find boxes by id, by canvas in seq order, the
 * active sandbox, or the latest sandboxes. getSeq derives the next sequence number from the stored
 * boxes. save updates or inserts and writes ids back, and updateActivatedBox reuses it to flip
 * status across sandboxes. deleteByCanvasId removes the card data rows before the boxes, because
 * the boxes are needed to find that data.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;

/**
 * 画布视界（基线、沙盘）的存取，实体 eb_analysiscanvasbox {canvasid, name, type, status, seq}
 */
public class AnalysisCanvasBoxService {

    /**
     * Columns that toBox reads; loadLatestBox queries only id and seq and does not go through
     * toBox.
     */
    private static final String FIELDS = "id, canvasid, name, type, status, seq";

    private static class InnerClass {
        private static final AnalysisCanvasBoxService instance = new AnalysisCanvasBoxService();
    }

    public static AnalysisCanvasBoxService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCanvasBoxService() {
    }

    public AnalysisCanvasBox load(long boxId) {
        DynamicObject obj = QueryServiceHelper.queryOne(AnalysisCanvasConstants.ENTITY_BOX, FIELDS,
                new QFilter("id", "=", boxId).toArray());
        // Returns null when no row has this id.
        return obj == null ? null : toBox(obj);
    }

    public List<AnalysisCanvasBox> loadByCanvas(long canvasId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(AnalysisCanvasConstants.ENTITY_BOX, FIELDS,
                new QFilter("canvasid", "=", canvasId).toArray(), "seq");
        return rows.stream().map(this::toBox).collect(Collectors.toList());
    }

    /**
     * 激活的沙盘视界
     */
    public AnalysisCanvasBox loadActivated(long canvasId) {
        QFilter filter = new QFilter("canvasid", "=", canvasId);
        filter.and("type", "=", AnalysisCanvasConstants.BoxType.SANDBOX.getValue());
        filter.and("status", "=", AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue());
        DynamicObjectCollection rows = QueryServiceHelper.query(AnalysisCanvasConstants.ENTITY_BOX, FIELDS,
                filter.toArray(), "seq desc");
        // Descending seq means that if several sandboxes are marked active, the one with the
        // highest seq wins. Returns null when none is active.
        return rows.isEmpty() ? null : toBox(rows.get(0));
    }

    /**
     * 下一个视界序号
     */
    public int getSeq(long canvasId) {
        // Starting at 0 gives 1 on an empty canvas. Boxes with seq 1, 2 and 5 give 6, because gaps
        // are not reused and base boxes count too.
        int max = 0;
        for (AnalysisCanvasBox box : loadByCanvas(canvasId)) {
            max = Math.max(max, box.getSeq());
        }
        return max + 1;
    }

    /**
     * 最新的若干个沙盘视界id，序号倒序
     */
    public List<Object> loadLatestBox(long canvasId, int size) {
        QFilter filter = new QFilter("canvasid", "=", canvasId);
        filter.and("type", "=", AnalysisCanvasConstants.BoxType.SANDBOX.getValue());
        DynamicObjectCollection rows = QueryServiceHelper.query(AnalysisCanvasConstants.ENTITY_BOX, "id, seq",
                filter.toArray(), "seq desc");
        // size is also the initial capacity, so a negative size makes ArrayList throw
        // IllegalArgumentException, and size 0 yields an empty list.
        List<Object> ids = new ArrayList<>(size);
        for (DynamicObject row : rows) {
            // Keeps the first size ids. With size 3 and sandboxes of seq 5 down to 1, the ids of
            // seq 5, 4 and 3 are returned.
            if (ids.size() >= size) {
                break;
            }
            ids.add(row.get("id"));
        }
        return ids;
    }

    /**
     * 保存视界，返回保存后的对象（含id），并把id写回视界
     */
    public Object[] save(List<AnalysisCanvasBox> boxes) {
        DynamicObject[] objs = new DynamicObject[boxes.size()];
        for (int i = 0; i < boxes.size(); i++) {
            AnalysisCanvasBox box = boxes.get(i);
            DynamicObject obj = null;
            // An id that is null or 0 counts as a new box and skips the load.
            if (box.getId() != null && box.getId() != 0L) {
                obj = BusinessDataServiceHelper.loadSingle(box.getId(), AnalysisCanvasConstants.ENTITY_BOX);
            }
            if (obj == null) {
                obj = BusinessDataServiceHelper.newDynamicObject(AnalysisCanvasConstants.ENTITY_BOX);
                // When a given id does not load, the new object keeps the caller's id, so the row
                // is stored under that id rather than a generated one.
                if (box.getId() != null && box.getId() != 0L) {
                    obj.set("id", box.getId());
                }
            }
            obj.set("canvasid", box.getCanvasId());
            obj.set("name", box.getName());
            obj.set("type", box.getType());
            obj.set("status", box.getStatus());
            obj.set("seq", box.getSeq());
            objs[i] = obj;
        }
        Object[] saved = SaveServiceHelper.save(objs);
        // The loop writes ids back by position, bounded by both lengths, so a caller that created
        // new boxes can read their ids afterwards.
        for (int i = 0; i < saved.length && i < boxes.size(); i++) {
            boxes.get(i).setId(((DynamicObject) saved[i]).getLong("id"));
        }
        return saved;
    }

    /**
     * 激活一个沙盘视界，其余沙盘视界取消激活
     */
    public void updateActivatedBox(long boxId, long canvasId) {
        // Only sandbox boxes take part; base boxes keep their status unchanged.
        List<AnalysisCanvasBox> boxes = loadByCanvas(canvasId).stream()
                .filter(box -> AnalysisCanvasConstants.BoxType.SANDBOX.getValue().equals(box.getType()))
                .collect(Collectors.toList());
        for (AnalysisCanvasBox box : boxes) {
            // The Long id is unboxed against boxId, so exactly the matching sandbox becomes
            // ACTIVATED and every other sandbox becomes UNACTIVATED. If boxId is not a sandbox of
            // this canvas, all of them end up UNACTIVATED.
            box.setStatus(box.getId() == boxId ? AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue()
                    : AnalysisCanvasConstants.BoxStatus.UNACTIVATED.getValue());
        }
        // An empty list skips save, which would otherwise run with an empty array.
        if (!boxes.isEmpty()) {
            save(boxes);
        }
    }

    /**
     * 删除画布的全部视界及其卡片数据
     */
    public void deleteByCanvasId(long canvasId) {
        // Box ids are read before anything is deleted. Deleting the boxes first would leave no way
        // to find their card data rows.
        List<Long> boxIds = loadByCanvas(canvasId).stream().map(AnalysisCanvasBox::getId).collect(Collectors.toList());
        if (!boxIds.isEmpty()) {
            DeleteServiceHelper.delete(AnalysisCanvasConstants.ENTITY_BOX_DATA,
                    new QFilter("boxid", "in", boxIds).toArray());
        }
        DeleteServiceHelper.delete(AnalysisCanvasConstants.ENTITY_BOX, new QFilter("canvasid", "=", canvasId).toArray());
    }

    /**
     * Maps one row of the FIELDS columns onto a new bean.
     */
    private AnalysisCanvasBox toBox(DynamicObject obj) {
        AnalysisCanvasBox box = new AnalysisCanvasBox();
        box.setId(obj.getLong("id"));
        box.setCanvasId(obj.getLong("canvasid"));
        box.setName(obj.getString("name"));
        box.setType(obj.getString("type"));
        box.setStatus(obj.getString("status"));
        box.setSeq(obj.getInt("seq"));
        return box;
    }
}
