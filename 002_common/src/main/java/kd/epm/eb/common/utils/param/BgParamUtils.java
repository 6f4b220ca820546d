/*
 * Reads a platform-level switch for whether deleting multidimensional data writes an operation
 * log.
 */
package kd.epm.eb.common.utils.param;

import kd.epm.eb.common.params.ParamServiceHelper;

/**
 * 平台级（t_eb_param）开关
 */
public class BgParamUtils {

    /** 删除多维数据时是否记录操作日志 */
    public static final String WRITE_DATA_OPERATION_LOG = "WRITE-DATA-OPERATION-LOG";

    private BgParamUtils() {
    }

    public static boolean isWriteDataOperationLog() {
        String value = ParamServiceHelper.queryParam(WRITE_DATA_OPERATION_LOG, "false");
        // Only "true" in any case, or "1", turns the switch on. Any other value, null included,
        // leaves it off.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
