/*
 * Shared constants and a logging helper for data gathering; doLogWithTime logs a message, with
 * elapsed time when a start is given, and returns the current time.
 */
package kd.epm.eb.business.dataGather.service;

import kd.bos.logging.Log;

/**
 * 数据采集的公共常量与日志工具
 */
public class DataGatherCommon {

    /**
     * 集合初始容量
     */
    public static final int initSize = 16;

    /**
     * 按 in 条件分批查询时每批的数量
     */
    public static final int sqlBatch = 5000;

    private DataGatherCommon() {
    }

    /**
     * 记录一条带耗时的日志
     *
     * @param startTime 开始时间（毫秒），0 表示不计耗时
     */
    public static long doLogWithTime(long startTime, String msg, Log log) {
        // The returned time can be passed back as the next startTime to time successive steps;
        // e.g. startTime 1000 and now 1250 logs cost 250 ms.
        long now = System.currentTimeMillis();
        if (log != null) {
            if (startTime > 0) {
                log.info("DataGather: {} cost {} ms", msg, now - startTime);
            } else {
                log.info("DataGather: {}", msg);
            }
        }
        return now;
    }
}
