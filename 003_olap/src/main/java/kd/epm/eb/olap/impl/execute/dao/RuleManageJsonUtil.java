/*
 * Converts rule-management data to and from strings: conditions and rule objects go through
 * Jackson or the platform's SerializationUtils as JSON, while a DynamicInfoCollection uses its own
 * bracketed text format. Writers and readers come in pairs:
 * writeInfoAsString(DynamicInfoCollection) with getDyInfoCollection, and
 * writeInfoAsString(FormulaMemberPojo) with getRefDimMembers. Writers reject null input with
 * KDBizException, while readers return null or an empty list for empty input.
 */
package kd.epm.eb.olap.impl.execute.dao;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.StringUtils;

public class RuleManageJsonUtil {
    /**
     * Shared by the Jackson calls here; JSON fields with no matching property are skipped instead
     * of failing the read.
     */
    public static final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);


    /**
     * Null is rejected up front rather than being written as the JSON literal null.
     */
    public static String writeValueAsString(Object obj)  {
        if (obj == null) {
            throw new KDBizException("object is empty");
        }
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (IOException e) {
            // Jackson's processing errors are IOExceptions, so any serialization failure is
            // rethrown as a localized KDBizException carrying the cause message.
            throw new KDBizException(ResManager.loadResFormat("规则对象序列化失败%1","RuleManageJsonUtil_0","epm-eb-olap",e.getMessage()));
        }
    }


    /**
     * 字符串反序列化为对象
     */
    public static List<FormulaCondition> getConditions2(String json) {
        // Unlike getConditions, empty input yields an immutable empty list, not null.
        if (StringUtils.isEmpty(json)) {
            return Collections.emptyList();
        }
        try {
            return SerializationUtils.fromJsonStringToList(json, FormulaCondition.class);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadResFormat("规则对象关系信息反序列化失败%1","RuleManageJsonUtil_1","epm-eb-olap",e.getMessage()));
        }
    }

    public static Map<String, List<FormulaCondition>> getConditions(String json)  {
        // Callers must handle null here, since empty input does not produce an empty map.
        if(json == null || json.isEmpty()){
            return null;
        }

        try {
            // The anonymous TypeReference keeps the generic types, so the values become lists of
            // FormulaCondition objects rather than raw maps.
            Map<String, List<FormulaCondition>> value = objectMapper.readValue(
                    json, new TypeReference<HashMap<String,List<FormulaCondition>>>(){});
            return value;
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadResFormat("规则对象关系信息反序列化失败%1","RuleManageJsonUtil_1","epm-eb-olap",e.getMessage()));
        }
    }

    public static DynamicInfoCollection getDyInfoCollection(String s){
        if(s == null || s.isEmpty()){
            return null;
        }
        // Records end with a bare "`"; a backtick followed by b or c is an escape inside a value
        // and is not split on. The empty piece after the last separator is dropped by split.
        String[] split = s.split("`(?![bc])");
        DynamicInfoCollection infoColl = new DynamicInfoCollection(ResManager.loadKDString("规则管理维度信息",
                "RuleManageJsonUtil_2",
                "epm-eb-olap"),
                new String[]{"id", "number", "longnumber", "name", "dimNum", "shortnumber","datasetnumber"});

        for (String infoStr : split) {
            // the values are separated by ", ": split on that, keeping spaces inside the values; a "`" or ", " inside a
            // value is written as "`b" or "`c"
            String[] split1 = infoStr.substring(1, infoStr.length() - 1).split(", ", -1);
            for (int i = 0; i < split1.length; i++) {
                // Order matters: an escaped literal "`c" is stored as "`bc", which holds no "`c",
                // so undoing "`c" first and then "`b" restores it correctly.
                split1[i] = split1[i].replace("`c", ", ").replace("`b", "`");
            }
            // Values come back as Strings whatever their original type, e.g. "[7, a`cb, x`by]"
            // gives "7", "a, b" and "x`y".
            infoColl.addInfo((Object[]) split1);
        }
        return infoColl;
    }

    public static FormulaMemberPojo getRefDimMembers(String json){
        if(json == null || json.isEmpty()){
            return null;
        }
        FormulaMemberPojo formulaMemberPojo = new FormulaMemberPojo(null);
        // No try here, so parse errors propagate without being wrapped in KDBizException.
        List<DimMemberPojo> refMembs = SerializationUtils.fromJsonStringToList(json, DimMemberPojo.class);
        formulaMemberPojo.getRefDimMembers().addAll(refMembs);
        return formulaMemberPojo;
    }

    public static String writeInfoAsString(DynamicInfoCollection obj)  {
        if(obj == null){
            throw new KDBizException("info is empty");
        }
        StringBuilder buffer = new StringBuilder(128);

        List<DynamicInfoCollection.InfoObject> info = obj.getValues();
        for (DynamicInfoCollection.InfoObject infoObject : info) {
            List<Object> values = infoObject.getValues();
            // Backticks are escaped before ", " so that the backtick in a new "`c" is not escaped
            // again; e.g. values 7, "a, b", "x`y" become "[7, a`cb, x`by]".
            buffer.append(values.stream().map(v -> String.valueOf(v).replace("`", "`b").replace(", ", "`c"))
                    .collect(Collectors.joining(", ", "[", "]")));
            // Every record, including the last, ends with "`", the separator getDyInfoCollection
            // splits on.
            buffer.append('`');
        }
        return buffer.toString();
    }

    public static String writeInfoAsString(FormulaMemberPojo obj)  {
        if(obj == null){
            throw new KDBizException("info is empty");
        }
        // Only the referenced members are written, as a JSON list that getRefDimMembers reads
        // back.
        return SerializationUtils.toJsonString(obj.getRefDimMembers());
    }

}
