/*
 * Collects trace identifiers and attaches them to OLAP commands. getDefaultIdCodes builds a map of
 * trace id, request id and user id from the current request context. setTraceInfo writes the trace
 * id into a command's extension properties, taking it from such a map or, if that yields none,
 * from the request context.
 */
package kd.epm.eb.common.shrek.util;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

/**
 * shrek 方法追踪记录, id信息相关方法
 */

public final class ShrekIdCodeUtils {


    // 追踪id标识键
    public static final String TRACE_INFO = "traceId";

    // 请求/操作id标识键
    private static final String REQUEST_INFO = "reqId";

    // 用户标识键
    private static final String USER_INFO = "userId";

    /**
     * 获取追踪id信息
     *
     * @param stats
     * @return
     */
    public static Map<String, String> getDefaultIdCodes(LogStats stats) {
        return getDefaultIdCodes(null, stats);
    }


    /**
     * 获取追踪id信息
     *
     * @param requestId
     * @param stats
     * @return
     */
    public static Map<String, String> getDefaultIdCodes(String requestId, LogStats stats) {

        // A null or empty request id is replaced by a newly generated global long id, so the map
        // always holds a request id.
        if(StringUtils.isEmpty(requestId))
            requestId = String.valueOf(DBServiceHelper.genGlobalLongId());
        Map<String, String> shrekProperties = Maps.newHashMap();

        shrekProperties.put(TRACE_INFO, RequestContext.get().getTraceId());

        shrekProperties.put(REQUEST_INFO, requestId);
        shrekProperties.put(USER_INFO, RequestContext.get().getUserId());

        return shrekProperties;
    }

    /**
     * 回填追踪Id
     * @param commandInfo
     * @param shrekProperties
     */
    public static void setTraceInfo(CommandInfo commandInfo, Map<String, String> shrekProperties) {

        if (commandInfo == null) {
            return;
        }

        // The map is created first so that the put at the end cannot hit a null map.
        if (commandInfo.getExtProperties() == null) {
            commandInfo.setExtProperties(new HashMap<>());
        }

        String traceId = shrekProperties != null ? shrekProperties.get(ShrekIdCodeUtils.TRACE_INFO) : null;

        if (traceId == null) {
            traceId = RequestContext.get().getTraceId();
        }


        // The trace id is read as hexadecimal, e.g. "1f" is written as "31". A null id, a non-hex
        // string or a value beyond the long range throws here and leaves 0, so "0" is written.
        long traceNum = 0L;

        try {
            traceNum = Long.parseLong(traceId, 16);
        } catch (Exception ignored) {
        }

        // 十六进制追踪id转为十进制后写入扩展属性
        commandInfo.getExtProperties().put(TRACE_INFO, Long.toString(traceNum));
    }
}
