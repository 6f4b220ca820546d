/*
 * Loads saved execution conditions by id and turns each row into a DataIntegrationQCondition. Each
 * condition's filter scope is rebuilt from the querylist JSON by parseQueryList. Both methods are
 * static and hold no state.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQCondition;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;

/**
 * 集成执行条件（eb_integration_query）的查询。
 * 执行条件的过滤范围以 JSON（List&lt;DataIntegrationQuery&gt;）保存在字段 querylist。
 */
public class DataIntegrationService {

    public static final String QUERY_ENTITY = "eb_integration_query";

    /**
     * Includes schedulestatus, which the onSchedule filter tests, and querylist, which
     * parseQueryList reads. A field read from a row but left out of this list is not loaded.
     */
    private static final String FIELDS = "id,number,datasetid,bizmodelid,modelid,defaultshowstatus,isdeletedata,schedulestatus,querylist";

    private DataIntegrationService() {
    }

    /**
     * @param conditionIds 执行条件id
     * @param onSchedule   true 时只要设为定时执行的条件
     */
    public static List<DataIntegrationQCondition> getDataIntegrationQueryMap(List<Long> conditionIds, boolean onSchedule) {
        List<DataIntegrationQCondition> result = new ArrayList<>(16);
        // A null or empty id list returns a new empty list without touching the database.
        if (conditionIds == null || conditionIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", QCP.in, conditionIds);
        // When onSchedule is true, an id whose row has schedulestatus false is dropped from the
        // result. No error is raised for it, or for an id with no row.
        if (onSchedule) {
            filter.and("schedulestatus", QCP.equals, true);
        }
        // Rows come back sorted by number, not in the order of conditionIds. An id repeated in the
        // list still yields one row, because it is matched with an IN filter.
        DynamicObjectCollection rows = QueryServiceHelper.query(QUERY_ENTITY, FIELDS, filter.toArray(), "number");
        for (DynamicObject row : rows) {
            DataIntegrationQCondition condition = DataIntegrationQCondition.of(row);
            // The scope list is attached after DataIntegrationQCondition.of has built the
            // condition, so it replaces whatever of set for it.
            condition.setQueryList(parseQueryList(row.getString("querylist")));
            result.add(condition);
        }
        return result;
    }

    public static List<DataIntegrationQuery> parseQueryList(String json) {
        List<DataIntegrationQuery> list = new ArrayList<>(16);
        // A null or whitespace-only string gives an empty, mutable list. Any other text is handed
        // to fastjson, which throws on malformed JSON.
        if (json != null && !json.trim().isEmpty()) {
            list.addAll(JSON.parseArray(json, DataIntegrationQuery.class));
        }
        return list;
    }
}
