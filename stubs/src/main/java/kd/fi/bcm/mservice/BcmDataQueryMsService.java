/* Stand-in for the Kingdee BCM (合并报表) data query micro-service (cloud fi, app bcm, "BcmDataQueryMsService.queryData"),
   used by the budget system's BCM integration scheme. Replacement: reads the facts kept in the stand-in ORM store under
   entity "bcm_fact" (model: model number, members: JSON map dimension -> member number, including Year and Period, value)
   and returns those matching the fixed dimensions and member filters, projected on the requested dimensions. */
package kd.fi.bcm.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BcmDataQueryMsService {

    /**
     * @param modelNumber BCM model number
     * @param paramJson   {fixDim:{dim:member}, filters:[{dim, scope, val:[...]}], showDims:[...]}
     * @return {success:true, dims:[...showDims], data:[[member..., value]]}
     */
    public String queryData(String modelNumber, String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        JSONObject fix = param.getJSONObject("fixDim");
        JSONArray filters = param.getJSONArray("filters");
        JSONArray showDims = param.getJSONArray("showDims");
        List<String> dims = new ArrayList<>();
        if (showDims != null) {
            for (int i = 0; i < showDims.size(); i++) {
                dims.add(showDims.getString(i));
            }
        }
        List<List<Object>> data = new ArrayList<>();
        for (DynamicObject fact : QueryServiceHelper.query("bcm_fact", "members,value", new QFilter("model", "=", modelNumber).toArray())) {
            JSONObject members = JSON.parseObject(fact.getString("members"));
            if (!match(members, fix, filters)) {
                continue;
            }
            List<Object> row = new ArrayList<>();
            for (String d : dims) {
                row.add(members.getString(d));
            }
            row.add(fact.get("value") == null ? null : fact.get("value").toString());
            data.add(row);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("dims", dims);
        result.put("data", data);
        return JSON.toJSONString(result);
    }

    private static boolean match(JSONObject members, JSONObject fix, JSONArray filters) {
        if (fix != null) {
            for (String k : fix.keySet()) {
                if (!fix.getString(k).equals(members.getString(k))) {
                    return false;
                }
            }
        }
        if (filters != null) {
            for (int i = 0; i < filters.size(); i++) {
                JSONObject f = filters.getJSONObject(i);
                JSONArray vals = f.getJSONArray("val");
                if (vals != null && !vals.isEmpty() && !vals.contains(members.getString(f.getString("dim")))) {
                    return false;
                }
            }
        }
        return true;
    }
}
