/*
 * Writes BGCells to an OLAP data writer one row at a time. addValue skips cells the data-lock
 * cache reports as locked and normalizes the value by the metric's data type: numeric metrics get
 * a decimal, and other types get a string of at most 600 characters. Decimals are then rounded to
 * 15 places and clamped to the configured bounds, and the row is written in writeDims order. Null
 * values are still written and counted as removals. close must be called once, after all addValue
 * calls: it flushes, clears the save-data context, closes the writer and connection, logs the
 * counts, and sends logged removals to the delete log.
 */
package kd.epm.eb.common.olapdao;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.exception.OlapFeildOverException;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;

import org.apache.commons.collections4.CollectionUtils;

public final class BgmdOlapWriter implements AutoCloseable {

    private static final Log log = LogFactory.getLog(BgmdOlapWriter.class);
    private OlapConnection conn;
    private OlapDataWriter writer;
    private List<String> writeDims;

    private IBgmdDataLockCache dataLockCache;

    private IModelCacheHelper modelCache;

    private static final BigDecimal MAX_VALUE = BgConstant.MAX_VALUE;
    private static final BigDecimal MIN_VALUE = BgConstant.MIN_VALUE;
    private static final int OLAP_DATA_SCALA = 15;

    /**
     * Only the initial capacity of removes; the list grows past it when more null cells are
     * logged.
     */
    private static final int REMOVE_LOG_SIZE = 5;

    /**
     * updateSize counts every cell handed to the writer, including null-valued ones; removeSize
     * counts only the null-valued ones.
     */
    private long updateSize = 0;
    private long removeSize = 0;

    private List<BGCell> removes = Lists.newArrayListWithExpectedSize(REMOVE_LOG_SIZE);

    public BgmdOlapWriter(OlapConnection conn, OlapDataWriter writer,List<String> writeDims, IModelCacheHelper modelCache, IBgmdDataLockCache dataLockCache) {
        this.conn = conn;
        this.writer = writer;
        this.writeDims =writeDims;
        this.dataLockCache = dataLockCache;
        this.modelCache = modelCache;
    }

    /**
     * 写入数据
     *
     * @param cell 待写入的单元格
     */
    public boolean addValue(BGCell cell) {
        // The value is captured before normalization, so the removal check further down is based
        // on the caller's original value.
        Object measureValue = cell.getValue();
        // 如果单元格或行被数据锁定，则不更新 
        if (dataLockCache != null && dataLockCache.isDataLock(cell.getMemberMap())) {
            return false;
        }
        if (measureValue != null) {
            String metricNumber = cell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
            // The metric member must exist in the model cache, because its data type is read
            // directly.
            Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumber);
            if (MetricUtils.isNumeric(metric.getDatatype())) {
                if (!(measureValue instanceof Number)) {
                    // Only values that are not already a Number are converted. An Integer or
                    // Double passes through unchanged, so the rounding and clamping below apply
                    // only to BigDecimal values.
                    cell.setValue(ConvertUtils.toDecimal(measureValue));
                }
            } else {
                String strVal;
                if (measureValue instanceof String) {
                    strVal = (String) measureValue;
                } else {
                    strVal = measureValue.toString();
                }
                // The 600 limit counts String.length characters. The error message lists each
                // dimension as name:member, using the member name when it is found and the raw
                // number otherwise, for example Entity:E01,Account:Cash, with the trailing comma
                // cut off by substring.
                if (strVal.length() > 600) {
                    StringBuilder msg = new StringBuilder();
                    for (Map.Entry<String, String> entry : cell.getMemberMap().entrySet()) {
                        Dimension dimension = modelCache.getDimension(entry.getKey());
                        if (dimension == null) {
                            msg.append(entry.getKey()).append(":").append(entry.getValue()).append(",");
                        } else {
                            Member member = dimension.getMember(entry.getValue());
                            if (member == null) {
                                msg.append(dimension.getName()).append(":").append(entry.getValue()).append(",");
                            } else {
                                msg.append(dimension.getName()).append(":").append(member.getName()).append(",");
                            }

                        }
                    }
                    throw new OlapFeildOverException(ResManager.loadResFormat("文本超过600字符，超出存储限制。目标维度组合（%1）。",
                            "CubeData_12", "epm-eb-olap", msg.substring(0, msg.length() - 1)));
                } else {
                    cell.setValue(strVal);
                }
            }

        }

        //olap在小数点15位以上会截取造成数据不一致，这里直接set scale(15)
        if (cell.getValue() instanceof BigDecimal) {
            // This keeps the value from before rounding, so the bounds check uses the unrounded
            // value, and a clamped MAX_VALUE or MIN_VALUE replaces any rounded value. For example,
            // 1.1234567890123456 becomes 1.123456789012346.
            BigDecimal _measureValue = (BigDecimal) cell.getValue();

            //存储的时候直接四舍五入到15位
            if (_measureValue.scale() > OLAP_DATA_SCALA) {
                cell.setValue(_measureValue.setScale(OLAP_DATA_SCALA, RoundingMode.HALF_UP));
            }

            // Out-of-range values are not rejected; they are replaced by the nearest bound.
            if (_measureValue.compareTo(MAX_VALUE) > 0) {
                cell.setValue(MAX_VALUE);
            } else if (_measureValue.compareTo(MIN_VALUE) < 0) {
                cell.setValue(MIN_VALUE);
            }
        }

        // A null value is still written below, as a row with null at index 0, and is counted as a
        // removal. The cell is kept for the delete log only when the write-data operation-log
        // parameter is on.
        if (measureValue == null) {
            removeSize++;
            if (BgParamUtils.isWriteDataOperationLog()) {
                removes.add(cell);
            }
        }

        // The row is the value followed by the members in writeDims order; see BGCells.toArray.
        writer.setValues(BGCells.toArray(cell, writeDims));
        updateSize++;
        return true;
    }

    @Override
    public void close() {
        // Flushing happens first so buffered rows are sent while the connection is still open.
        writer.flush();
        // 写数据后，清除保存数据上下文
        OlapContext.clearSaveDataContext();
        // The writer is closed before the connection it uses.
        ShrekOlapUtils.close(writer, conn);
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("saveData.user:" + UserUtils.getUserName() + "; userId:" + UserUtils.getUserId());
        stats.addInfo("all-update-size=" + updateSize);
        stats.addInfo("remove-size=" + removeSize);

        // removes can be non-empty only if the operation-log parameter was on during addValue.
        if (CollectionUtils.isNotEmpty(removes)) {
            // 记录olap删除数据日志
            DeleteOlapDataLog.getInstance().log(modelCache, removes);
        }
        log.info(stats.toString());
    }


}
