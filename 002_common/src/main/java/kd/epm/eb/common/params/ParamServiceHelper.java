/*
 * Looks up parameter settings from two stores. Model-level settings are JSON rows in
 * t_eb_param_setting keyed by model and node. The list-based lookup walks node ids in priority
 * order and reads the shared cache first. It queries the database only for nodes ranked above the
 * cached hit, then caches the winning JSON. The typed queryParam overloads all funnel into that
 * lookup and fall back to a supplier, while platform-wide parameters come from t_eb_param, whose
 * whole table is cached as one JSON map for five minutes.
 */
package kd.epm.eb.common.params;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;

public class ParamServiceHelper {


    /**
     * Prefix of the per-node cache keys; the model id and node id are appended with no separator.
     */
    public static final String PARAMS_CACHE = "eb_param_cache";

    private static final String EPM_PARAMS_CACHE = "epm_param_cache";

    public static final String BCS_SERVICE_APP_ID = "BCS_SERVICE_APPID";

    public static <T> T queryParam(final Long modelId, final Long nodeId, final String number,
                                     final Supplier<T> defaultValue) {
        return queryParam(modelId, Collections.singletonList(nodeId), number, defaultValue);
    }

    public static <T> T queryParam(final long modelId, final List<Long> nodeIds, final String number) {
        // Uses a supplier of null, so a missing parameter yields null rather than a default.
        return queryParam(modelId, nodeIds, number, () -> null);
    }

    /**
     * The supplier is called only when the settings map is absent or holds no non-null value under
     * number; the cast is unchecked, so the caller's type must match the stored JSON value.
     */
    public static <T> T queryParam(final long modelId, final List<Long> nodeIds, final String number,
                                     final Supplier<T> defaultValue) {
        final Map<String, Object> setting = queryParamSettingMap(modelId, nodeIds);
        T object = null;
        if (setting != null) {
            object = (T) setting.get(number);
        }
        return object == null ? defaultValue.get() : object;
    }

    public static Map<String, Object> queryParamSettingMap(final Long modelId, final Long nodeId) {
        return queryParamSettingMap(modelId, Collections.singletonList(nodeId));
    }

    public static Map<String, Object> queryParamSettingMap(final Long modelId, final List<Long> nodeIds) {
        String paramJson = null;
        // Starts at the list size, meaning no cached node; it then caps how many leading nodes the
        // database query covers.
        int cached = nodeIds.size();
        // 优先使用前面的
        for (Long nodeId : nodeIds) {
            paramJson = Cache.get().get(PARAMS_CACHE + modelId + nodeId);
            if (paramJson != null) {
                cached = nodeIds.indexOf(nodeId);
                break;
            }
        }
        // 再按顺序搜索,这里有可能查询到比前一步的nodeId还要上级的nodeId,所以下面会重新放入缓存
        String cacheKey = PARAMS_CACHE + modelId;
        // A cache hit at index 0 already has top priority, so the database is skipped. Example:
        // nodes [A, B, C] with only B cached gives cached = 1, so only A is queried; an A row
        // replaces B's JSON, otherwise B's cached JSON is returned.
        if (paramJson == null || cached > 0) {
            SqlBuilder builder = new SqlBuilder();
            builder.append("select fparams,fnodeid from t_eb_param_setting where ");
            builder.appendIn("fnodeid", nodeIds.subList(0, cached).toArray());
            builder.append(" and fmodelid = ?", modelId);
            try (DataSet dataSet = DB.queryDataSet("queryParamSetting", BgBaseConstant.epm, builder)) {
                // Rows arrive in no set order, so the lowest list index seen so far wins and its
                // node id becomes the cache key.
                int best = Integer.MAX_VALUE;
                while (dataSet != null && dataSet.hasNext()) {
                    Row row = dataSet.next();
                    int index = nodeIds.indexOf(row.getLong("fnodeid"));
                    if (index < best) {
                        best = index;
                        paramJson = row.getString("fparams");
                        cacheKey = PARAMS_CACHE + modelId + row.getLong("fnodeid");
                    }
                }
            }
        }
        // An empty or absent JSON yields null, leaving callers to apply their own default.
        if (StringUtils.isNotEmpty(paramJson)) {
            Cache.get().set(cacheKey, paramJson);
            return SerializationUtils.fromJsonString(paramJson, Map.class);
        }
        return null;
    }

    /**
     * EPM平台参数
     */
    public static String queryParam(String paramKey, String defaultValue) {
        // Rebuilt on each call from the cache or the table; it is local, so nothing is shared
        // between calls.
        Map<String, String> EPM_PARAMS = Maps.newHashMap();
        String paramJson = Cache.get().get(EPM_PARAMS_CACHE);
        if (StringUtils.isEmpty(paramJson)) {
            SqlBuilder builder = new SqlBuilder();
            builder.append("select fid,fnumber,fvalue from t_eb_param");
            try (DataSet dataSet = DB.queryDataSet("queryEpmParamSetting", BgBaseConstant.epm, builder)) {
                if (dataSet != null) {
                    for(Row row : dataSet) {
                        EPM_PARAMS.put(row.getString("fnumber"), row.getString("fvalue"));
                    }
                }
            }

            paramJson = SerializationUtils.toJsonString(EPM_PARAMS);
            // The five-minute expiry bounds how long edits to t_eb_param stay unseen by this
            // method.
            Cache.get().set(EPM_PARAMS_CACHE, paramJson, 5, TimeUnit.MINUTES);
        } else {
            Map<String, String> _paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
            if (_paramMap != null) {
                EPM_PARAMS.putAll(_paramMap);
            }
        }
        String _value = EPM_PARAMS.get(paramKey);
        // An empty stored value counts as absent, so the default also replaces blanks.
        if (StringUtils.isEmpty(_value)) {
            _value = defaultValue;
        }
        return _value;
    }
}
