/*
 * Keeps one value field per pair of bill field type index and operation, and saves these pairs to
 * and from a flat JSON map of strings. addFromControlProcess merges entries and clears any value
 * that conflicts. toJsonString and loadFromJson join each key as "type_operation" and split it
 * again on load.
 */
package kd.epm.eb.control.impl.model;

import com.fasterxml.jackson.databind.JavaType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.Pair;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlProcessUtils;

public class BgControlSchemeValueField {
    /**
     * The insertion order is kept, so the JSON output lists keys in the order they were first
     * added.
     */
    private Map<Pair<String, String>, String> valueFields = new LinkedHashMap<>(10);


    public Map<Pair<String, String>, String> getValueFields() {
        return valueFields;
    }

    private Map<String, String> getValueFieldsCache(){
        Map<String, String> result = new LinkedHashMap<>(16);
        for(Map.Entry<Pair<String,String>, String> entry: valueFields.entrySet()){
            // For example, type index 3 with operation "save" becomes the key "3_save".
            result.put(entry.getKey().p1 + '_' + entry.getKey().p2, entry.getValue());
        }
        return result;
    }


    public String toJsonString(){
        String json = "";
        Map<String, String> result = getValueFieldsCache();
        // An empty map returns an empty string rather than "{}".
        if(result!=null && !result.isEmpty()){
            json = JSONUtils.toString(result);
        }
        return json;
    }

    public void addFromControlProcess(BillFieldTypeEmum fieldType, String operations, String valuefield){
        if(fieldType == null || StringUtils.isEmpty(operations)){
            return;
        }
        Set<String> operationSet = BgControlProcessUtils.getOperations(operations);
        if (operationSet != null) {
            for (String operation : operationSet) {
                Pair<String, String> key = Pair.onePair(String.valueOf(fieldType.getIndex()), operation);
                // 同一字段类型和操作已存在且值不一致时，则把值设置为空
                if (valueFields.containsKey(key)) {
                    // Once a key is set to "", any later non-empty value also differs from it, so
                    // the key stays "".
                    if (!StringUtils.equals(valueFields.get(key), valuefield)) {
                        valueFields.put(key, "");
                    }
                } else {
                    valueFields.put(Pair.onePair(String.valueOf(fieldType.getIndex()), operation), valuefield);
                }
            }
        }
    }

    public void loadFromJson(String json){
        if(StringUtils.isNotEmpty(json)){
            JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructMapType(LinkedHashMap.class, String.class, String.class);
            Map<String, String> map = (Map<String, String>) JSONUtils.parse(json, javaType);
            if(map != null){
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    // The key is split at the first underscore, so "3_a_b" loads as ("3", "a_b").
                    // Keys with no underscore, or with one at position 0, are skipped.
                    int index = entry.getKey().indexOf('_');
                    if (index > 0) {
                        // Loading overwrites existing entries directly and does not use the
                        // conflict rule from addFromControlProcess.
                        valueFields.put(Pair.onePair(entry.getKey().substring(0, index), entry.getKey().substring(index + 1)), entry.getValue());
                    }
                }
            }
        }
    }
}
