/*
 * Reads per-model member-picker parameters from the parameter service and keeps them in a shared
 * cache as JSON strings. The ...ByCache methods are read-through: on a miss they call the loading
 * method, store its result under a fixed prefix plus the model id, and return it. The clear
 * methods remove that key so the next read reloads. Loading queries the same two parameter nodes
 * for each setting, and parsing turns the raw setting map into an F7Params of model id and ordered
 * dimension ids. Loading errors are logged and yield null or an empty list instead of propagating.
 */
package kd.epm.eb.common.member.f7;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;

public class MemberParamsUtils {

    private static final Log log = LogFactory.getLog(MemberParamsUtils.class);

    public static final String SELECTED_DIMS = "selecteddims";
    public static final String LONG_NAMENUM_DISPLAY = "longnamenumdisplay";
    public static final String USER_DEFINED_DIM = "userdefineddim";
    public static final String PERIOD_USERDEFINE = "perioduserdefine";


    public static final String BUDGET_MEMBER_F7_PARAMS_CACHE = "BUDGET_MEMBER_F7_PARAMS_CACHE";
    public static final String BUDGET_LONG_NAMENUM_DISPLAY_PARAMS_CACHE = "BUDGET_LONG_NAMENUM_DISPLAY_PARAMS_CACHE";

    /**
     * The two parameter nodes queried together by every loader here.
     */
    public static final Long F7PARAMS_BGMD_NODE_ID = 13l;
    public static final Long F7PARAMS_EB_NODE_ID = 15l;

    //对外的接口
    public static F7Params getF7ParamsByCache(long modelId) {
        String paramJson = Cache.get().get(BUDGET_MEMBER_F7_PARAMS_CACHE + modelId);
        F7Params f7Params = null;
        if (StringUtils.isEmpty(paramJson)) {
            // A failed or empty load still caches an F7Params with null dimensions, so later calls
            // skip the parameter service until the entry is cleared.
            f7Params = getF7Params(modelId);
            if (f7Params == null) {
                f7Params = new F7Params(modelId, null);
            }
            Cache.get().set(BUDGET_MEMBER_F7_PARAMS_CACHE + modelId, JSON.toJSONString(f7Params));
        } else {
            // A hit is parsed back with fastjson, the same library that wrote it.
            f7Params = JSON.parseObject(paramJson, F7Params.class);
        }
        return f7Params;
    }

    //对外的接口
    public static List<String> getLongNameNumDisplayParamsByCache(long modelId) {
        String paramJson = Cache.get().get(BUDGET_LONG_NAMENUM_DISPLAY_PARAMS_CACHE + modelId);
        List<String> longNameNumDisplayParams = null;
        if (StringUtils.isEmpty(paramJson)) {
            // The list is cached even when empty, so a model without the setting is not queried
            // again until cleared.
            longNameNumDisplayParams = getLongNameNumDisplayParams(modelId);
            Cache.get().set(BUDGET_LONG_NAMENUM_DISPLAY_PARAMS_CACHE + modelId, SerializationUtils.toJsonString(longNameNumDisplayParams));
        } else {
            longNameNumDisplayParams = (List) SerializationUtils.fromJsonString(paramJson, List.class);
        }
        return longNameNumDisplayParams;
    }


    //对外的接口
    public static void clearF7ParamsByCache(long modelId) {
        // Removes only the cached entry; the next getF7ParamsByCache call reloads it from the
        // parameter service.
        Cache.get().remove(BUDGET_MEMBER_F7_PARAMS_CACHE + modelId);
    }

    //对外的接口
    public static void clearLongNameNumDisplayParamsByCache(long modelId) {
        Cache.get().remove(BUDGET_LONG_NAMENUM_DISPLAY_PARAMS_CACHE + modelId);
    }

    public static F7Params getF7Params(long modelId) {
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        // Timing is logged in finally, so a failed load is also recorded.
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-load-f7Params." );
        F7Params f7Params = null;
        try {
            Map<String, Object> params = ParamServiceHelper.queryParamSettingMap(modelId, Arrays.asList(F7PARAMS_BGMD_NODE_ID, F7PARAMS_EB_NODE_ID));
            f7Params = parseF7Params(params);
        } catch (Exception ex) {
           // Errors from the query or the parse are logged and leave f7Params null.
           log.error("params-parse-error", ex);
        }finally {
            stats.add("end-load-f7Params." );
            log.info(stats.toString());
        }
        return f7Params;
    }

    //读取长名称/编码显示参数，按逗号拆分
    public static List<String> getLongNameNumDisplayParams(long modelId) {
        List<String> longNameNumDisplays=new ArrayList<>(16);
        if (IDUtils.isNull(modelId)) {
            return longNameNumDisplays;
        }
        String paramJson = "";
        try{
            Object longNameNumDisplayParam = ParamServiceHelper.queryParam(modelId, Arrays.asList(F7PARAMS_BGMD_NODE_ID, F7PARAMS_EB_NODE_ID), LONG_NAMENUM_DISPLAY);
            // Only a string value is split; e.g. "a,,b" gives [a, b] because empty pieces are
            // dropped. Any other type leaves the list empty.
            if(longNameNumDisplayParam instanceof String){
               String[]  split=((String) longNameNumDisplayParam).split(",");
               for(String param:split){
                   if(StringUtils.isNotEmpty(param)){
                      longNameNumDisplays.add(param);
                   }
               }
            }
        } catch (Exception ex) {
           log.error("longnamenumdisplay-params-parse-error", ex);
        }
        return longNameNumDisplays;
    }

    //读取期间是否用户自定义参数，默认false
    public static boolean isPeriodUserDefine(long modelId) {
        if (IDUtils.isNull(modelId)) {
            return false;
        }
        // The supplier gives false when the setting is absent; nothing is cached, so each call
        // queries the parameter service.
        Boolean periodUserDefine=(Boolean) ParamServiceHelper.queryParam(modelId,Arrays.asList(F7PARAMS_BGMD_NODE_ID,F7PARAMS_EB_NODE_ID
                ),PERIOD_USERDEFINE
                ,()->false);
        return periodUserDefine;
    }

    /**
     * Expected shape, for example {"model":{"id":1},"selecteddims":[{"fbasedataid":{"id":7}}]},
     * yields modelId 1 and dimensions {7}.
     */
    public static F7Params parseF7Params(Map params) {
        if (params == null) {
            return null;
        }
        F7Params f7Params = null;
        Optional<Object> modelOpt = Optional.ofNullable(params.get("model"));
        Optional<Object> dimOpt = Optional.ofNullable(params.get("selecteddims"));

        // Both keys must be present with non-null values, otherwise null is returned.
        if (!modelOpt.isPresent() || !dimOpt.isPresent()) {
            return f7Params;
        }
        Object modelValue = modelOpt.get();
        Object dimValue = dimOpt.get();

        // Stays 0 when the model value is not a map or its id fails to convert.
        long modelId = 0;
        try {
            if (modelValue instanceof Map) {
                modelId = IDUtils.toLong(((Map) modelValue).get("id"));
            }
        } catch (Exception ex) {
         log.error("model-parse-error:"  + params);
        }

        Set<Long> dimIds = new LinkedHashSet<>(32);
        try {
            if (dimValue instanceof List) {
                List dims = (List) dimValue;
                // Entries that are not maps, lack a map-valued fbasedataid, or have an id rejected
                // by IDUtils.isNotNull are skipped; a conversion error on one entry is logged
                // without stopping the rest.
                for (Object _dimObj : dims) {
                    if (_dimObj instanceof Map) {
                        Object value = ((Map) _dimObj).get("fbasedataid");
                        if (value instanceof Map) {
                            try {
                                Long dimId = IDUtils.toLong(((Map) value).get("id"));
                                if (IDUtils.isNotNull(dimId)) {
                                    dimIds.add(dimId);
                                }
                            } catch (Exception ex) {
                               log.error("dimIds-parse-error:"  + JSON.toJSONString(_dimObj));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
           log.error("dimIds-parse-error:"  + params);
        }
        f7Params = new F7Params(modelId, dimIds);
        return f7Params;
    }


    /**
     * Value holder cached as JSON; selectedDims keeps the parsed order and is null when built as
     * the fallback for a missing setting.
     */
    public static class F7Params {
        private long modelId;
        private Set<Long> selectedDims;

        public F7Params(long modelId, Set<Long> selectedDims) {
            this.modelId = modelId;
            this.selectedDims = selectedDims;
        }

        public long getModelId() {
            return modelId;
        }

        public Set<Long> getSelectedDims() {
            return selectedDims;
        }
    }
}
