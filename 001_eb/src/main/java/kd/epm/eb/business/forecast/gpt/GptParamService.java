/*
 * Reads GPT request parameters, stored as a JSON string in the eb_gpt_param entity, by action
 * number. Nothing is cached, so each call queries again.
 */
package kd.epm.eb.business.forecast.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * gpt请求参数服务
 *
 */
public class GptParamService {

    private static final String ENTITY_NAME = "eb_gpt_param";

    private static class InnerClass {
        private static final GptParamService instance = new GptParamService();
    }

    public static GptParamService getInstance() {
        return InnerClass.instance;
    }

    private GptParamService() {

    }

    /**
     * 加载最新的参数（不加缓存）
     *
     * @return 参数
     */
    public JSONObject load(String action) {
        QFilter qFilter = new QFilter("number", "=", action);
        String selectFields = "id, number, param";
        DynamicObject dyObj = QueryServiceHelper.queryOne(ENTITY_NAME, selectFields, new QFilter[]{qFilter});
        // When no row has this number, a new empty JSONObject is returned instead of null.
        if (dyObj != null ) {
            String param = dyObj.getString("param");
            return JSON.parseObject(param);
        }

        return new JSONObject();
    }
}
