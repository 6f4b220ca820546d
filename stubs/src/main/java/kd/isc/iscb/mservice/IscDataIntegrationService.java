/* Stand-in for the Kingdee ISC integration platform (集成云, cloud isc, app iscb) service that starts an integration
   "trigger" (启动方案). Replacement: records each start in the stand-in ORM store (entity "isc_trigger_log": trigger id,
   scheme, parameter, row count, time) and, for an input scheme, counts the rows present in the scheme's data table
   (route epm) and calls the budget system back the way the platform does after moving data:
   DispatchServiceHelper.invokeBizService("epm", "eb", "DataIntegrationDataService", "handleInputData", {trigger_id, total_count}). */
package kd.isc.iscb.mservice;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscDataIntegrationService {

    /**
     * @param paramJson {trigger_id, scheme_id, scheme_number, table_name, filter}
     * @return JSON {success, total_count}
     */
    public String startTrigger(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        long triggerId = param.getLongValue("trigger_id");
        String table = param.getString("table_name");
        int count = 0;
        DBRoute route = DBRoute.of("epm");
        if (table != null && DB.exitsTable(route, table)) {
            try (DataSet ds = DB.queryDataSet("IscDataIntegrationService", route, "select count(*) cnt from " + table)) {
                if (ds.hasNext()) {
                    count = ds.next().getInteger(0);
                }
            }
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_trigger_log");
        log.set("triggerid", triggerId);
        log.set("schemeid", param.getLongValue("scheme_id"));
        log.set("param", paramJson);
        log.set("totalcount", count);
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        boolean input = param.containsKey("filter");
        if (input) {
            Map<String, Object> callback = new LinkedHashMap<>();
            callback.put("trigger_id", triggerId);
            callback.put("total_count", count);
            DispatchServiceHelper.invokeBizService("epm", "eb", "DataIntegrationDataService", "handleInputData", new Object[]{callback});
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("total_count", count);
        return JSON.toJSONString(result);
    }
}
