/*
 * Resolves general-ledger auxiliary dimension combinations into ranges with resolved members, and
 * fills those ranges in place. queryAssInfos loads rows from two assist tables by combination id
 * and turns each row into one range whose single member temporarily holds the raw stored value as
 * its number. It then loads the matching auxiliary type rows by flex field. Depending on each
 * type's value type, members are resolved against the source base data in id batches (1), against
 * the detail rows of an assistant data group (2), or kept as plain text (3). Finally each range
 * receives its dimension number; the singleton holds no mutable state.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;

public class DataGatherGLAssInfoService {
    private static final Log log = LogFactory.getLog(DataGatherGLAssInfoService.class);

    /**
     * 单例模式
     */
    private static class InnerClass {
        /**
         * Holder idiom: the JVM initializes InnerClass on the first getInstance call, so the
         * single instance is created lazily and exactly once.
         */
        private static DataGatherGLAssInfoService instance = new DataGatherGLAssInfoService();
    }

    public static DataGatherGLAssInfoService getInstance() {
        return DataGatherGLAssInfoService.InnerClass.instance;
    }

    /**
     * Private so that the holder is the only creator.
     */
    private DataGatherGLAssInfoService() {
    }

    /**
     * 查询核算维度组合对应的核算维度信息
     */
    public Collection<DataGatherGLTypeRange> queryAssInfos(int sqlBatch, List<Long> assZuHeIds) {
        // Both tables are filtered by the same combination ids, and either query yields null when
        // it finds no rows.
        Collection<DataGatherGLTypeRange> assInfos = queryAssTypeIds("gl_assist_bd", assZuHeIds);
        Collection<DataGatherGLTypeRange> assInfos2 = queryAssTypeIds("gl_assist_txt", assZuHeIds);
        // If the first query found nothing, the second result is used as is and may also be null;
        // queryAndSetAssValue then returns at once and null is returned to the caller.
        if (assInfos == null) {
            assInfos = assInfos2;
        } else if (assInfos2 != null && assInfos2.size() > 0) {
            // Appends into the ArrayList created by queryAssTypeIds, so one mutable collection
            // carries every range through the rest of the flow.
            assInfos.addAll(assInfos2);
        }
        DataGatherCommon.doLogWithTime(0, "queryAssInfos before query", log);
        // Mutates the ranges in assInfos in place rather than building new objects.
        queryAndSetAssValue(sqlBatch, assInfos);
        DataGatherCommon.doLogWithTime(0, "queryAssInfos after query", log);
        return assInfos;
    }

    /**
     * 查询账表核算维度基本信息
     */
    private Collection<DataGatherGLTypeRange> queryAssTypeIds(String formId, List<Long> assZuHeIds) {
        String selectFields = "id,asstype,assval,hg ";
        // hg references the combination; assZuHeIds must not be null, because its size is read in
        // the next log call.
        QFilter qFilter = new QFilter("hg","in",assZuHeIds);
        DataGatherCommon.doLogWithTime(0, "queryAssTypeIds.assZuHeIds.size():" + assZuHeIds.size(), log);
        Map<Object, DynamicObject> dataRows = BusinessDataServiceHelper.loadFromCache(formId,selectFields,qFilter.toArray());

        // Returns null instead of an empty collection; callers test for null.
        if (dataRows == null || dataRows.size() == 0 ) {
            return null;
        }

        Collection<DataGatherGLTypeRange> returns = new ArrayList<>(DataGatherCommon.initSize);
        for (Map.Entry<Object, DynamicObject> entry : dataRows.entrySet()) {
            DynamicObject dataRow = entry.getValue();
            if (dataRow == null) {
                continue;
            }
            DataGatherGLTypeRange typeRange = assemblyGLTypeRange(dataRow);
            // The member's number holds the raw assval for now: an id string for value types 1 and
            // 2, free text for type 3. Later steps parse or compare it, then overwrite it.
            Collection<DataGatherGLMember> subMembers = new ArrayList<>(DataGatherCommon.initSize);
            DataGatherGLMember subMember = new DataGatherGLMember();
            subMember.setNumber(dataRow.getString("assval"));
            subMembers.add(subMember);
            typeRange.setSubMembers(subMembers);
            returns.add(typeRange);
        }
        return returns;
    }

    /**
     * 封装核算维度的类型对象
     */
    private DataGatherGLTypeRange assemblyGLTypeRange(DynamicObject dataRow) {
        DataGatherGLTypeRange typeRange = new DataGatherGLTypeRange();
        typeRange.setFlexField(dataRow.getString("asstype"));
        // typeId is the combination id, so all rows of one combination share the same typeId.
        typeRange.setTypeId(dataRow.getLong("hg.id"));
        // Placeholder until setValueInfo copies the real value type from the auxiliary type row.
        typeRange.setValueType(0);
        return typeRange;
    }

    /**
     * 查询、设置核算维度成员
     */
    private void queryAndSetAssValue(int sqlBatch, Collection<DataGatherGLTypeRange> assInfos) {
        if (assInfos == null || assInfos.size() == 0) return;

        Map<Object, DynamicObject> assTypeDataRows = getAssTypeAndSourceInfo(assInfos);
        if (assTypeDataRows == null || assTypeDataRows.size() == 0) {
            return;
        }
        // Maps each flex field to its dimension number; if two type rows share a flex field, the
        // later one wins.
        Map<String,String> dimNumberMap = new HashMap<>(16);// 核算维度FlexField和维度编码
        for (Map.Entry<Object, DynamicObject> entry : assTypeDataRows.entrySet()) {
            DynamicObject assTypeDataRow = entry.getValue();
            if (assTypeDataRow == null) {
                continue;
            }
            String flexfield = assTypeDataRow.getString("flexfield");//核算维度名称
            String number = assTypeDataRow.getString("number");//维度编码
            dimNumberMap.put(flexfield,number);
            DataGatherCommon.doLogWithTime(0, "queryAndSetAssValue before switch:" + assTypeDataRow.getString("valuetype"), log);
            switch (assTypeDataRow.getString("valuetype")) {
                case "1":
                    // Value type 1, base data: member ids are taken from the raw numbers and
                    // looked up in batches in the form named by valuesource.
                    List<Long> assValueIds = getAssValueIdByFlexField(flexfield, assInfos);
                    if (assValueIds == null || assValueIds.size() == 0) {
                        break;
                    }
                    setAssValueInfo(flexfield, assInfos, assTypeDataRow,
                            queryAssValueInfoByBase(sqlBatch, assValueIds, assTypeDataRow));
                    break;
                // Value type 2, assistant data: every detail row of the type's group is loaded,
                // and matching to members happens afterwards.
                case "2":
                    List<Long> assValueIds2 = getAssValueIdByFlexField(flexfield, assInfos);
                    if (assValueIds2 == null || assValueIds2.size() == 0) {
                        break;
                    }
                    setAssValueInfo(flexfield, assInfos, assTypeDataRow,
                            queryAssValueInfoByAss(assValueIds2, assTypeDataRow));
                    break;
                case "3":
                    // Value type 3 needs no lookup, because the raw value itself is the member.
                    setAssValueInfoBy3(flexfield, assInfos, assTypeDataRow);
                    break;
                default:
                    break;
            }
        }
        //内存中设置维度编码值
        assInfos.forEach(row-> row.setNumber( dimNumberMap.get(row.getFlexField()) ));
    }

    /**
     * 查询账表核算维度对应的来源内容
     */
    private Map<Object, DynamicObject> getAssTypeAndSourceInfo(Collection<DataGatherGLTypeRange> assInfos) {
        // Distinct flex fields across all ranges, so each type row is loaded once.
        Set<String> assTypeNumbers = assInfos.stream().map(assInfo -> assInfo.getFlexField()).collect(Collectors.toSet());
        DataGatherCommon.doLogWithTime(0, "getAssTypeAndSourceInfo.assTypeNumbers.size():" + assTypeNumbers.size(), log);
        // valuesource and assistanttype are references, which lets setValueInfo read their name
        // and number through dotted paths.
        String selectFields = "valuetype,flexfield,valuesource,assistanttype,number";
        QFilter qFilter = new QFilter("flexfield","in",assTypeNumbers);
        DataGatherCommon.doLogWithTime(0, "getAssTypeAndSourceInfo before load", log);
        return BusinessDataServiceHelper.loadFromCache("bd_asstacttype",selectFields,qFilter.toArray());
    }

    /**
     * 设置核算维度信息
     */
    private void setValueInfo(DataGatherGLTypeRange assInfo, DataGatherGLMember subMember, DynamicObject assTypeDataRow, DynamicObject valueDataRow) {
        if (assTypeDataRow == null) {
            return;
        }
        DataGatherCommon.doLogWithTime(0, "setValueInfo part1", log);
        assInfo.setTypeName(assTypeDataRow.getString("valuesource.name"));
        assInfo.setTypeNumber(assTypeDataRow.getString("valuesource.number"));
        // Overwrites the placeholder 0 set in assemblyGLTypeRange; the check below relies on this
        // new value.
        assInfo.setValueType(assTypeDataRow.getInt("valuetype"));
        DataGatherCommon.doLogWithTime(0, "setValueInfo part2", log);
        // Text type: the id is 0 and both name and number become the raw text of the range's first
        // member, which is this member when the range holds one.
        if ("3".equalsIgnoreCase(assTypeDataRow.getString("valuetype"))) {
            DataGatherCommon.doLogWithTime(0, "setValueInfo part3", log);
            subMember.setId(0L);
            subMember.setName(assInfo.getSubMembers().iterator().next().getNumber());
            subMember.setNumber(assInfo.getSubMembers().iterator().next().getNumber());
        } else {
            DataGatherCommon.doLogWithTime(0, "setValueInfo part4", log);
            assInfo.setTypeFormId(assTypeDataRow.getString("valuesource.number"));
            // A null value row gives id 0 and empty strings. A row without a name property falls
            // back to its number as the name.
            subMember.setId(valueDataRow == null ? 0L : valueDataRow.getLong("id"));
            subMember.setName(valueDataRow == null ? "" : valueDataRow.containsProperty("name") ? valueDataRow.getString("name") :valueDataRow.getString("number"));
            subMember.setNumber(valueDataRow == null ? "" : valueDataRow.getString("number"));
        }
        DataGatherCommon.doLogWithTime(0, "setValueInfo part5", log);
        // For assistant-data ranges, the form id, name and number are replaced by those of the
        // assistant type group. For example, value type 2 with an assistant type set gives
        // typeFormId "bd_asstacttype".
        if ("2".equalsIgnoreCase(String.valueOf(assInfo.getValueType())) && assTypeDataRow.getString("assistanttype") != null) {
            DataGatherCommon.doLogWithTime(0, "setValueInfo part6", log);
            assInfo.setTypeFormId("bd_asstacttype");
            assInfo.setTypeName(assTypeDataRow.getString("assistanttype.name"));
            assInfo.setTypeNumber(assTypeDataRow.getString("assistanttype.number"));
        }
        DataGatherCommon.doLogWithTime(0, "setValueInfo end", log);

    }

    /**
     * 循环设置核算维度成员信息
     */
    private void setAssValueInfo(String flexfield, Collection<DataGatherGLTypeRange> assInfos, DynamicObject assTypeDataRow, Map<Object, DynamicObject> valueDataRows) {
        if (valueDataRows == null || valueDataRows.size() == 0) return;

        if (assInfos == null || assInfos.size() == 0) return;
        DataGatherCommon.doLogWithTime(0, "setAssValueInfo before" + flexfield, log);
        // Each fetched row scans every range, so the cost grows with rows times ranges.
        for (Map.Entry<Object, DynamicObject> entry : valueDataRows.entrySet()) {
            DynamicObject valueDataRow = entry.getValue();
            if (valueDataRow == null) {
                continue;
            }
            setAssValueInfoSingle(flexfield, assInfos, assTypeDataRow, valueDataRow);
        }
    }

    /**
     * 设置单个核算维度的值
     */
    private void setAssValueInfoSingle(String flexfield, Collection<DataGatherGLTypeRange> assInfos, DynamicObject assTypeDataRow, DynamicObject valueDataRow){
        for (DataGatherGLTypeRange assInfo : assInfos) {
            if (!flexfield.equalsIgnoreCase(assInfo.getFlexField())) {
                continue;
            }
            Collection<DataGatherGLMember> subMembers = assInfo.getSubMembers();
            if (subMembers == null || subMembers.size() == 0) {
                continue;
            }
            for (DataGatherGLMember subMember : subMembers) {
                // The first test matches an unresolved member whose raw number is the id, for
                // example "1001". The second test matches a member that is already resolved, whose
                // number is now the base data code but whose id is 1001.
                if (valueDataRow.getString("id").equalsIgnoreCase(subMember.getNumber())
                        || valueDataRow.getString("id").equalsIgnoreCase(subMember.getId() == null ? "" : subMember.getId().toString())) {
                    setValueInfo(assInfo, subMember, assTypeDataRow, valueDataRow);
                }
            }
        }
    }

    /**
     * 当取值类型=3，设置核算维度成员信息
     */
    private void setAssValueInfoBy3(String flexfield, Collection<DataGatherGLTypeRange> assInfos, DynamicObject assTypeDataRow) {
        for (DataGatherGLTypeRange assInfo : assInfos) {
            if (!flexfield.equalsIgnoreCase(assInfo.getFlexField())) {
                continue;
            }
            Collection<DataGatherGLMember> subMembers = assInfo.getSubMembers();
            if (subMembers == null || subMembers.size() == 0) {
                continue;
            }
            for (DataGatherGLMember subMember : subMembers) {
                // A null value row selects the text branch of setValueInfo only when the type
                // row's valuetype is "3", as it is on this path.
                setValueInfo(assInfo, subMember, assTypeDataRow, null);
            }
        }
    }

    /**
     * 数据分页处理
     */
    private Map<Object, DynamicObject> doSqlBatch(String formId,String selectFields, String filterField, List<Long> ids, int sqlBatch) {
        if(ids==null || ids.size()==0){
            return null;
        }
        DataGatherCommon.doLogWithTime(0, "doSqlBatch start", log);
        Map<Object, DynamicObject> returns = new HashMap<>(ids.size());
        // A sqlBatch of 0 uses the shared default. A negative one fails the loop condition, so an
        // empty map is returned.
        int fetchSize = sqlBatch == 0 ? DataGatherCommon.sqlBatch : sqlBatch;
        QFilter qFilter = null;
        // Worked example: 250 ids with size 100 give sublists 0–100, 100–200, then 200–250 after
        // the size shrinks to 50. At pos 250 the size drops to 0 and the loop ends.
        for (int pos = 0; pos <= ids.size() && fetchSize > 0; pos += fetchSize) {
            if (fetchSize > ids.size() - pos) {
                fetchSize = ids.size() - pos;
            }
            if (fetchSize > 0) {
                qFilter = new QFilter(filterField, "in", ids.subList(pos, pos + fetchSize));
                // Results are merged by primary key, so repeated ids across batches collapse.
                returns.putAll(getDataFromCache(formId,selectFields,filterField,qFilter));
            }
        }
        DataGatherCommon.doLogWithTime(0, "doSqlBatch end", log);
        return returns;
    }

    /**
     * 根据id从缓存中取数据
     */
    private Map<Object, DynamicObject> getDataFromCache(String formId, String selectFields, String filterField, QFilter subQFilter){
        return BusinessDataServiceHelper.loadFromCache(formId,selectFields,subQFilter.toArray());
    }

    /**
     * 根据核算维度基础资料类型，查询核算维度的成员信息
     */
    private Map<Object, DynamicObject> queryAssValueInfoByBase(int sqlBatch, List<Long> assValueIds, DynamicObject assTypeDataRow) {
        if (assValueIds == null || assValueIds.size() == 0) {
            return null;
        }
        DataGatherCommon.doLogWithTime(0, "queryAssValueInfoByBase:before", log);
        // The value source number names the form that holds the member records.
        String formId = assTypeDataRow.getString("valuesource.number");//核算维度来源的表单标识

        // name is selected as an alias of number.
        String selectFields = "id,number, number as name ";
        DataGatherCommon.doLogWithTime(0, "queryAssValueInfoByBase:assValueIds.size:" + assValueIds.size() + "_FromId: " + formId, log);
        return doSqlBatch(formId,selectFields, "id", assValueIds, sqlBatch);
    }

    /**
     * 根据核算维度辅助资料类型，查询核算维度的成员信息
     */
    private Map<Object, DynamicObject> queryAssValueInfoByAss(List<Long> assValueIds, DynamicObject assTypeDataRow) {
        if (assValueIds == null || assValueIds.size() == 0) {
            return null;
        }
        // Without an assistant type there is no group to search, and the null result makes
        // setAssValueInfo do nothing.
        if (assTypeDataRow.getString("assistanttype") == null) {
            return null;
        }

        //辅助资料分组
        String selectFields = "id,number,name ";
        QFilter qFilter = new QFilter("number","=",assTypeDataRow.getString("assistanttype.number"));
        // Finds the assistant data group whose number equals the assistant type's number.
        DynamicObject groupDy = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdatagroup",selectFields,qFilter.toArray());
        if (groupDy == null) {
            return null;
        }
        //辅助资料
        qFilter = new QFilter("group.id","=",groupDy.getLong("id"));
        // Loads all detail rows of the group, not only assValueIds; unmatched rows are ignored
        // later.
        return BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail",selectFields,qFilter.toArray());
    }

    /**
     * 根据核算维度名称(flexfield) 和所有核算维度成员，获取维度对应的核算维度成员
     */
    private List<Long> getAssValueIdByFlexField(String flexfield, Collection<DataGatherGLTypeRange> assInfos) {
        if (assInfos == null || assInfos.size() == 0) {
            return null;
        }
        Set<Long> returns = new HashSet<>(DataGatherCommon.initSize);
        for (DataGatherGLTypeRange assInfo : assInfos) {
            if (flexfield.equalsIgnoreCase(assInfo.getFlexField())) {
                returns.addAll(assInfo
                        .getSubMembers()
                        .stream()
                        .map(subMember -> Long.parseLong(subMember.getNumber())).collect(Collectors.toSet()));
            }
        }
        DataGatherCommon.doLogWithTime(0, "getAssValueIdByFlexField", log);
        return new ArrayList<>(returns);

    }
}
