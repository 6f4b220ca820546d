/*
 * Manages one fixed analysis canvas used as a forecast sandbox. It seeds the canvas with a base
 * box and a first activated sandbox box, adds later sandbox boxes and activates them, reports the
 * activated box, and copies one of the two latest boxes over the base. Seeding and deletion each
 * hold a distributed lock keyed on the canvas id. Callers should run initCanvasSandbox before
 * getCanvasAndBoxId or createNewBox, because both expect boxes to exist. Model and dataset ids are
 * looked up by their numbers.
 */
package kd.epm.eb.business.forecast.gpt;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class GptForecastService {

    private static final Log log = LogFactory.getLog(GptForecastService.class);

    private static final String LOG_PREFIX = "EB-FORECAST-GPT";

    /**
     * 预测沙盘画布id
     */
    private static final Long PRED_CANVAS_ID = 777778888899999L;

    /**
     * 预测沙盘前缀
     */
    private static final String PRED_BOX_PREFIX = "PredV";

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialization runs once, so every caller shares one service.
     */
    private static class InnerClass {
        private static final GptForecastService instance = new GptForecastService();
    }

    public static GptForecastService getInstance() {
        return InnerClass.instance;
    }

    private GptForecastService() {

    }

    /**
     * 初始化沙盘画布和基线版本
     */
    public void initCanvasSandbox() {

        // Checking before locking lets the usual case, a canvas already seeded, skip the lock
        // entirely.
        List<AnalysisCanvasBox> boxList = AnalysisCanvasBoxService.getInstance().loadByCanvas(PRED_CANVAS_ID);
        if (CollectionUtils.isEmpty(boxList)) {
            DLock dLock = DLock.create("bgm/forecast/sandbox/create/" + PRED_CANVAS_ID);
            dLock.fastMode();
            // Waits up to 5000 ms for the lock; on timeout it throws instead of seeding unlocked,
            // so the caller must retry.
            boolean lockFlag = dLock.tryLock(5000);
            if (!lockFlag) {
                throw new KDBizException("Init canvas sandbox fail. Retry");
            }
            try {

                //锁内二次判断
                boxList = AnalysisCanvasBoxService.getInstance().loadByCanvas(PRED_CANVAS_ID);
                // Loading again inside the lock catches another node that seeded the canvas
                // between the first check and lock acquisition; without it the canvas would get a
                // second base and sandbox pair.
                if (CollectionUtils.isNotEmpty(boxList)) {
                    return;
                }

                // 创建基线
                AnalysisCanvasBox baseBox = new AnalysisCanvasBox();
                baseBox.setCanvasId(PRED_CANVAS_ID);
                baseBox.setName("Base");
                baseBox.setType(AnalysisCanvasConstants.BoxType.BASE.getValue());
                baseBox.setStatus(AnalysisCanvasConstants.BoxStatus.UNACTIVATED.getValue());
                // Base takes seq 1 and the first sandbox seq 2, which fits createNewBox naming
                // boxes from seq minus one (seq 2 gives PredV1).
                baseBox.setSeq(1);

                AnalysisCanvasBoxService.getInstance().save(Collections.singletonList(baseBox));

                // 创建视界
                AnalysisCanvasBox sandBox = new AnalysisCanvasBox();
                sandBox.setCanvasId(PRED_CANVAS_ID);
                sandBox.setName("PredV1");
                sandBox.setType(AnalysisCanvasConstants.BoxType.SANDBOX.getValue());
                sandBox.setStatus(AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue());
                sandBox.setSeq(2);

                AnalysisCanvasBoxService.getInstance().save(Collections.singletonList(sandBox));
            } finally {
                // Runs on every exit, including the early return when the canvas was already
                // seeded.
                dLock.unlock();
            }

        }
    }

    /**
     * 删除沙盘画布
     */
    public void deleteCanvasSandbox() {

        DLock dLock = DLock.create("bgm/forecast/sandbox/delete/" + PRED_CANVAS_ID);
        dLock.fastMode();
        boolean lockFlag = dLock.tryLock(5000);
        if (!lockFlag) {
            throw new KDBizException("Init canvas sandbox fail. Retry");
        }
        try {
            // Removes every box of the canvas, so the next initCanvasSandbox call finds it empty
            // and seeds it again.
            AnalysisCanvasBoxService.getInstance().deleteByCanvasId(PRED_CANVAS_ID);
        } finally {
            dLock.unlock();
        }
    }

    /**
     * 获取画布和沙盘id
     *
     * @return key-画布id, value-沙盘id
     */
    public Pair<Long, Long> getCanvasAndBoxId() {

        AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().loadActivated(PRED_CANVAS_ID);

        // getId is called on the loaded box directly, so the canvas must already have an activated
        // box.
        return Pair.of(PRED_CANVAS_ID, canvasBox.getId());
    }

    /**
     * 创建新的视界
     *
     * @return key-画布id, value-沙盘id
     */
    public Pair<Long, Long> createNewBox() {
        // The box name uses seq minus one: if getSeq returns 3, the box is named PredV2 with seq
        // 3.
        int seq = AnalysisCanvasBoxService.getInstance().getSeq(PRED_CANVAS_ID);
        AnalysisCanvasBox sandBox = new AnalysisCanvasBox();
        sandBox.setCanvasId(PRED_CANVAS_ID);
        sandBox.setName(PRED_BOX_PREFIX + (seq - 1));
        sandBox.setType(AnalysisCanvasConstants.BoxType.SANDBOX.getValue());
        sandBox.setStatus(AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue());
        sandBox.setSeq(seq);

        Object[] save = AnalysisCanvasBoxService.getInstance().save(Collections.singletonList(sandBox));
        // The new id comes from the first object returned by the single-element save.
        long newBoxId = ((DynamicObject) save[0]).getLong("id");

        // Passes the new id and canvas id to updateActivatedBox, so the box returned below becomes
        // the activated one.
        AnalysisCanvasBoxService.getInstance().updateActivatedBox(newBoxId, PRED_CANVAS_ID);

        AnalysisCubeService.getInstance().syncForSaveBox(PRED_CANVAS_ID, newBoxId);

        return Pair.of(PRED_CANVAS_ID, newBoxId);
    }

    /**
     * 获取自定义画布的最新的几个视界
     *
     * @param size 视界数量
     * @return 最新的几个视界
     */
    public List<Long> getLatestBox(int size) {
        List<Object> ids = AnalysisCanvasBoxService.getInstance().loadLatestBox(PRED_CANVAS_ID, size);
        return ids.stream().map(IDUtils::toLong).collect(Collectors.toList());
    }

    /**
     * 用视界数据改写基线<br/>
     * sandbox为1则使用最新两个视界中的第二个，否则使用第一个
     *
     * @param sandbox  视界选择标识
     * @param formView 当前表单视图
     */
    public void rewriteBaseUseBox(int sandbox, IFormView formView) {
        // sandbox 1 selects index 1, the second of the two latest boxes; any other value selects
        // index 0. With fewer than two boxes, index 1 makes get throw.
        int index = sandbox == 1 ? 1 : 0;
        long boxId = getLatestBox(2).get(index);
        AnalysisService.getInstance().coverData(PRED_CANVAS_ID, boxId, formView);
    }

    public long queryModelId(String number) {
        String MODEL_FIELDS = "id, shownumber";
        QFilter filter = new QFilter("shownumber", "=", number);
        // getLong is called on the result directly, so a model with this show number must exist.
        DynamicObject object = QueryServiceHelper.queryOne("epm_model", MODEL_FIELDS, filter.toArray());
        return object.getLong("id");
    }

    /**
     * 查询数据集ID
     *
     * @param modelId      模型ID
     * @param datasetNumber 数据集编码
     * @return 数据集ID
     */
    public long queryDatasetId(long modelId, String datasetNumber) {

        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("number", "=", datasetNumber);

        // Matches on both model and dataset number; the result is dereferenced without a check, so
        // a match must exist.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter[]{qFilter, qFilter1});
        return dynamicObject.getLong("id");
    }
}
