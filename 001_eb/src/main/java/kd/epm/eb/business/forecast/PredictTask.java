/*
 * Runs as a scheduled task that does not compute the forecast itself but watches its progress. It
 * reads the record id from the task parameters, then every two seconds asks the result service how
 * many batches are done out of the total. It reports that share to the task framework until the
 * record service reports the record complete, and then returns a status map to the task center.
 */
package kd.epm.eb.business.forecast;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.common.utils.IDUtils;

/**
 * description: 预测任务
 */
public class PredictTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PredictTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> returnData = new HashMap<>(16);
        // 初始化进度，阶段1：初始化正在执行-开始执行任务（任务开始执行）
        this.feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "PredictTask_0", "epm-eb-business", new Object[0]), null);
        // 业务参数
        long recordId = IDUtils.toLong(map.get("recordId"));

        try {
            // 业务逻辑开始
            int count = PredictResultService.getInstance().queryAllCount(recordId);
            int num;
            String progressStep;
            int progress;
            // The total is read once before the loop, while the done count is re-read on each
            // pass. The loop has no iteration limit and leaves only through the break once the
            // record is complete, or through an exception.
            while (true) {
                // 获取已经完成的批次
                num = PredictResultService.getInstance().queryCompleteCount(recordId);

                progressStep = ResManager.loadResFormat("开始进行第%1/%2次预测", "PredictTask_1", "epm-eb-business", new Object[]{num, count});
                // Integer division truncates, so 3 of 7 batches gives 300 / 7 = 42. A total of
                // zero reports 100 instead of dividing by zero.
                progress = count == 0 ? 100 : (int) (num * 100 / count);
                this.feedbackProgress(progress, progressStep, null);

                // 判断整个预测是否结束了
                if (PredictRecordService.getInstance().isComplete(recordId)) {
                    break;
                } else {
                    Thread.sleep(2000);
                }
            }
            // 业务逻辑结束
            returnData.put("status", "success");
        } catch (InterruptedException e) {
            // An interrupt during the sleep ends polling and reports status "error". Other
            // exceptions are not caught here.
            log.error(e.getMessage(), e);
            returnData.put("status", "error");
        }

        // 将任务执行结果返回给任务中心
        this.feedbackCustomdata(returnData);
    }
}
