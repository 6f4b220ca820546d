/*
 * Looks up a model's Occupation and Execute change-type members, returning each as a map of id,
 * number and name, and can turn such a map into a Member. Results are memoized in a
 * caller-supplied map keyed by model id, then member number. Passing null for that cache turns
 * memoization off, so each call queries again.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;

/**
 * 变动类型：预算控制写入占用（Occupation）和执行（Execute）数时使用的变动类型成员
 */
public class ChangeTypeServiceHelper {

    public static final String OCCUPATION = "Occupation";
    public static final String EXECUTED = "Execute";

    private ChangeTypeServiceHelper() {
    }

    /** 体系的占用变动类型（id、number、name），按体系缓存在 cache 中 */
    public static Map<String, Object> getOccupation(BizModel model, Map<Long, Map<String, Map<String, Object>>> cache) {
        return get(model, OCCUPATION, cache);
    }

    /** 体系的执行变动类型（id、number、name），按体系缓存在 cache 中 */
    public static Map<String, Object> getExecuted(BizModel model, Map<Long, Map<String, Map<String, Object>>> cache) {
        return get(model, EXECUTED, cache);
    }

    private static Map<String, Object> get(BizModel model, String number,
            Map<Long, Map<String, Map<String, Object>>> cache) {
        if (model == null) {
            return null;
        }
        // With a null cache a fresh throwaway map is used, so the lookup still runs but nothing is
        // kept.
        Map<String, Map<String, Object>> modelTypes = cache == null ? new HashMap<>(2)
                : cache.computeIfAbsent(model.getId(), k -> new HashMap<>(2));
        // computeIfAbsent stores nothing when the function returns null, so a change type missing
        // from the model is queried again on the next call.
        return modelTypes.computeIfAbsent(number, k -> {
            // The query targets the ChangeType dimension's member entity and matches both the
            // model id and the member number.
            DynamicObject obj = QueryServiceHelper.queryOne(SysDimensionEnum.ChangeType.getMemberTreemodel(),
                    "id, number, name", new QFilter[]{new QFilter("model", "=", model.getId()),
                            new QFilter("number", "=", k)});
            if (obj == null) {
                return null;
            }
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", obj.getLong("id"));
            map.put("number", obj.getString("number"));
            map.put("name", obj.getString("name"));
            return map;
        });
    }

    /** 变动类型信息转成员 */
    public static Member loadChangeType(Map<String, Object> changeType) {
        if (changeType == null) {
            return null;
        }
        // The id passes through IDUtils.toLong because the map holds it as Object; a null map
        // gives a null Member.
        return new Member(IDUtils.toLong(changeType.get("id")), (String) changeType.get("name"),
                (String) changeType.get("number"));
    }
}
