/* Stand-in for the Kingdee BCM (合并报表) micro-service "MemberQueryMsService" (cloud fi, app bcm), called through
   DispatchServiceHelper.invokeBizService("fi", "bcm", "MemberQueryMsService", "queryMemberTree", {json}).
   Replacement: reads the BCM model (bcm_model, by number), the dimension (bcm_dimension: model, number, memberform) and the
   members of the dimension's member entity (id, number, name, parent, level, dseq, isleaf) from the stand-in ORM store. */
package kd.fi.bcm.mservice;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MemberQueryMsService {

    /**
     * @param json {modelNum, dimNum, schemeNum, permType, userId}
     * @return JSON object: member id -> {number, name, parentId, data:{level, dseq, isleaf}}
     */
    public String queryMemberTree(String json) {
        JSONObject param = JSON.parseObject(json);
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", param.getString("modelNum")).toArray());
        if (model == null) {
            throw new IllegalArgumentException("bcm model not found: " + param.getString("modelNum"));
        }
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,memberform",
                new QFilter("model", "=", model.getLong("id")).and("number", "=", param.getString("dimNum")).toArray());
        if (dim == null) {
            throw new IllegalArgumentException("bcm dimension not found: " + param.getString("dimNum"));
        }
        DynamicObjectCollection members = QueryServiceHelper.query(dim.getString("memberform"),
                "id,number,name,parent,level,dseq,isleaf", new QFilter("dimension", "=", dim.getLong("id")).toArray(), "dseq");
        Map<String, Object> result = new LinkedHashMap<>();
        for (DynamicObject m : members) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("number", m.getString("number"));
            node.put("name", m.getString("name"));
            node.put("parentId", String.valueOf(m.getLong("parent")));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("level", m.getInt("level"));
            data.put("dseq", m.getInt("dseq"));
            data.put("isleaf", m.getBoolean("isleaf"));
            node.put("data", data);
            result.put(String.valueOf(m.getLong("id")), node);
        }
        return JSON.toJSONString(result);
    }
}
