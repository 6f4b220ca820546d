/*
 * Finds or creates the analysis cube record for a canvas, box and dataset, and asks for the
 * matching sandbox on the dataset's cube. getAnalysisDataset looks the record up by the three ids.
 * When none exists, it reads the dataset's model, assigns the next sequence number and saves a new
 * row. In both cases it then asks OlapManager to create the sandbox named from the sequence.
 * syncForSaveBox repeats this for each dataset the canvas already has records for.
 */
package kd.epm.eb.olap.analysiscanvas.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.service.OlapManager;

/**
 * 画布视界的分析立方体：每个（画布、视界、数据集）在数据集立方体上有一个沙盒，
 * 记录在 eb_analysiscube {canvasid, boxid, datasetid, modelid, seq} 中，seq 全局唯一，决定沙盒名称
 */
public class AnalysisCubeService {

    private static final Log log = LogFactory.getLog(AnalysisCubeService.class);

    public static final String ENTITY = "eb_analysiscube";
    private static final String FIELDS = "id, canvasid, boxid, datasetid, modelid, seq";

    /**
     * Holder class: the instance is built on the first getInstance call, and class initialization
     * makes that creation happen once across threads.
     */
    private static class InnerClass {
        private static final AnalysisCubeService instance = new AnalysisCubeService();
    }

    public static AnalysisCubeService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCubeService() {
    }

    /**
     * 视界在数据集上的分析立方体，没有时创建记录和沙盒
     */
    public synchronized AnalysisCanvasDataset getAnalysisDataset(long canvasId, long boxId, long datasetId) {
        // synchronized on the singleton makes the lookup, the max-seq scan and the save one step
        // for threads in this JVM, so two of them cannot both create a row or pick the same seq.
        QFilter filter = new QFilter("canvasid", "=", canvasId);
        filter.and("boxid", "=", boxId);
        filter.and("datasetid", "=", datasetId);
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, FIELDS, filter.toArray());
        AnalysisCanvasDataset dataset;
        if (row != null) {
            dataset = toDataset(row);
        } else {
            long modelId = getModelId(datasetId);
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            obj.set("canvasid", canvasId);
            obj.set("boxid", boxId);
            obj.set("datasetid", datasetId);
            obj.set("modelid", modelId);
            // Example: existing seq values 1, 2 and 5 give 6 here.
            obj.set("seq", nextSeq());
            Object[] saved = SaveServiceHelper.save(new DynamicObject[]{obj});
            // Uses the saved object so the result carries the id assigned on save.
            dataset = toDataset((DynamicObject) saved[0]);
            log.info("analysis cube created {}", dataset);
        }
        // Runs on every call, for found and new records alike, using the model stored in the
        // record.
        OlapManager.getInstance().createSandbox(dataset.getModelId(), datasetId,
                ShrekOlapUtils.getSandboxName(dataset.getSeq()));
        return dataset;
    }

    /**
     * 新建视界后，为画布已用到的每个数据集建立该视界的分析立方体
     */
    public void syncForSaveBox(long canvasId, long boxId) {
        // A set, because the canvas has one row per box and dataset, so the same dataset id
        // repeats; order follows the query.
        Set<Long> datasetIds = new LinkedHashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "datasetid",
                new QFilter("canvasid", "=", canvasId).toArray())) {
            datasetIds.add(row.getLong("datasetid"));
        }
        for (Long datasetId : datasetIds) {
            // For the new box, each lookup finds no row, so it creates one plus its sandbox.
            getAnalysisDataset(canvasId, boxId, datasetId);
        }
    }

    private int nextSeq() {
        // Scans every row of the table regardless of model or canvas, which keeps seq unique
        // across all canvases; an empty table gives 1.
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "seq", new QFilter[0])) {
            max = Math.max(max, row.getInt("seq"));
        }
        return max + 1;
    }

    private long getModelId(long datasetId) {
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id, model",
                new QFilter("id", "=", datasetId).toArray());
        if (dataset == null) {
            // An unknown dataset id stops creation before anything is saved.
            throw new KDBizException(ResManager.loadResFormat("数据集%1不存在。", "AnalysisCubeService_0",
                    "epm-eb-olap", datasetId));
        }
        return dataset.getLong("model");
    }

    private AnalysisCanvasDataset toDataset(DynamicObject row) {
        AnalysisCanvasDataset dataset = new AnalysisCanvasDataset();
        dataset.setAnalysisCubeId(row.getLong("id"));
        dataset.setCanvasId(row.getLong("canvasid"));
        dataset.setBoxId(row.getLong("boxid"));
        dataset.setDatasetId(row.getLong("datasetid"));
        dataset.setModelId(row.getLong("modelid"));
        dataset.setSeq(row.getInt("seq"));
        return dataset;
    }
}
