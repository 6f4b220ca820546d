/*
 * Stores and reads the applicable-range rows of an apply template in a database table whose name
 * and columns come from the template's ApplyTemplateTableCfgEntity. The two saveDimRange overloads
 * build one parameterised INSERT from the column list and one parameter array per row, then run
 * them as a batch on the epm route. In each array, slot 0 holds fid and slot i holds the column at
 * list index i-1. Reads go through getDimRangeRecords, which selects the configured columns and
 * keys each row by the column's colKey. getDimRangeDimCol and getApplytemplateDimRange turn the
 * comma-joined member ids in keys ending in "_name" into cached Member data. The modelCacheHelper
 * field is filled on first use and then shared by later reads on the same instance.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateBizRange;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 申报单据模版中适用范围保存到sql表中
 */
public class ApplyTemplateDimRangeService {

    /**
     * Set on the first call to getDimRangeDimCol or getApplytemplateDimRange and never reset.
     * Every later member lookup on this instance therefore uses the model of the first modelId
     * passed.
     */
    private IModelCacheHelper modelCacheHelper;
    private static final Log log = LogFactory.getLog(ApplyTemplateDimRangeService.class);


    /**
     * 主预算表字段名称
     */
    private static final String FIELD_MAINBUDGETINFO = "_mainbudgetinfo";


    /**
     * 单据sheet字段名称
     */
    private static final String FIELD_BUSINESSPLANSHEET = "_businessplansheet";


    /**
     * 实例
     * @return ApplyTemplateDimRangeService
     */
    public static ApplyTemplateDimRangeService getInstance() {
        // Each call creates a separate object, so separate callers never share the lazily set
        // modelCacheHelper.
        return new ApplyTemplateDimRangeService();
    }

    /**
     * 构造函数
     */
    private ApplyTemplateDimRangeService() {

    }

    //region  保存适用范围

    /**
     * 保存适用范围记录
     * @param saveDatas 保存数据 Collection<DynamicObject>
     * @param tableCfgEntity 模版配置信息
     */
    public void saveDimRange(DynamicObjectCollection saveDatas, ApplyTemplateTableCfgEntity tableCfgEntity) {
        // An empty collection, a missing config, a blank table name or an empty column list each
        // return without touching the database.
        if(CollectionUtils.isEmpty(saveDatas) || null == tableCfgEntity){
            return;
        }
        String tableName = tableCfgEntity.getTablename();
        if(StringUtils.isEmpty(tableName)){
            return;
        }
        List<TableColumn> columnList = tableCfgEntity.getColumnList();
        if(CollectionUtils.isEmpty(columnList)){
            return;
        }
        // The SQL column order and the order of each parameter array both follow columnList. This
        // shared order is what keeps each value aligned with its column.
        String sql = buildInsertSql(tableName, columnList);
        List<Object[]> paramsList = buildInsertParams(columnList, saveDatas);
        // Only inserts: no existing row in the table is deleted or updated here.
        DB.executeBatch(BgBaseConstant.epm, sql, paramsList);
    }

    /**
     * 保存适用范围记录
     * @param saveDataList 保存数据 List<Map<String, Object>>
     * @param tableCfgEntity 模版配置信息
     */
    public void saveDimRange(List<Map<String, Object>> saveDataList, ApplyTemplateTableCfgEntity tableCfgEntity) {
        if(CollectionUtils.isEmpty(saveDataList) || null == tableCfgEntity){
            return;
        }
        String tableName = tableCfgEntity.getTablename();
        if(StringUtils.isEmpty(tableName)){
            return;
        }
        List<TableColumn> columnList = tableCfgEntity.getColumnList();
        if(CollectionUtils.isEmpty(columnList)){
            return;
        }
        String sql = buildInsertSql(tableName, columnList);
        // Unlike the DynamicObject overload, this path always generates a new fid. It also always
        // writes the current user and time into the modifier and modify-date columns, whatever the
        // map holds.
        List<Object[]> paramsList = buildInsertParams(columnList, saveDataList);
        DB.executeBatch(BgBaseConstant.epm, sql, paramsList);
    }

    /**
     * 构建插入参数
     * @param columnList 列信息
     * @param saveDatas 行信息
     * @return List<Object[]>
     */
    private List<Object[]> buildInsertParams(List<TableColumn> columnList, List<Map<String, Object>> saveDatas) {
        List<Object[]> paramsList = new ArrayList<>(16);
        for(Map<String, Object> saveData: saveDatas){
            // One extra slot because fid precedes the configured columns; with 3 columns each row
            // is an Object[4].
            Object[] rowData = new Object[columnList.size() + 1];
            rowData[0] = GlobalIdUtil.genGlobalLongId();
            for(int i = 1; i < rowData.length; i++){
                TableColumn tableColumn = columnList.get(i - 1);
                String colKey = tableColumn.getColKey();
                Object value = saveData.get(colKey);
                // Modifier and modify date ignore the map's value and take the current user and
                // current time.
                if(StringUtils.equals(colKey, BussPlanEntryPresetFieldsEnum.MODIFIER.getColKey())){
                    //修改人
                    rowData[i] = getUserId();
                }
                else if(StringUtils.equals(colKey, BussPlanEntryPresetFieldsEnum.MODIFY_DATE.getColKey())){
                    //修改时间
                    rowData[i] = DateTimeUtils.formatFromStr(TimeServiceHelper.now() + "");
                }
                else{
                    // A key missing from the map yields null, which is inserted as-is.
                    rowData[i] = value;
                }
            }
            paramsList.add(rowData);
        }
        return paramsList;
    }


    /**
     * 构建插入参数
     * @param columnList 列信息
     * @param saveDatas 行信息
     * @return List<Object[]>
     */
    private List<Object[]> buildInsertParams(List<TableColumn> columnList, DynamicObjectCollection saveDatas) {
        List<Object[]> paramsList = new ArrayList<>(16);
        for(DynamicObject saveData: saveDatas){
            Object[] rowData = new Object[columnList.size() + 1];
            // 已有id时沿用原id，不重新生成
            Long oldId = saveData.getLong("id");
            // An id that IDUtils treats as empty gets a new global id. Otherwise the record keeps
            // its id, so re-saving an existing row writes the same fid again.
            if (IDUtils.isEmptyLong(oldId)) {
                rowData[0] = GlobalIdUtil.genGlobalLongId();
            } else {
                rowData[0] = oldId;
            }
            for(int i = 1; i < rowData.length; i++){
                TableColumn tableColumn = columnList.get(i - 1);
                String colKey = tableColumn.getColKey();
                Object value = saveData.get(colKey);
                // Modifier takes the id of a user DynamicObject when one is present. For any other
                // value, including null, it falls back to the current request user.
                if(StringUtils.equals(colKey, BussPlanEntryPresetFieldsEnum.MODIFIER.getColKey())){
                    //修改人
                    if(value instanceof DynamicObject){
                        rowData[i] = ((DynamicObject)value).getLong("id");
                    }
                    else{
                        rowData[i] = getUserId();
                    }
                }
                else if(StringUtils.equals(colKey, BussPlanEntryPresetFieldsEnum.MODIFY_DATE.getColKey())){
                    //修改时间
                    if(value != null && StringUtils.isNotEmpty(value.toString())){
                        rowData[i] = value;
                    }
                    else{
                        // The current time is used only when the row has no non-empty modify date
                        // of its own.
                        rowData[i] = DateTimeUtils.formatFromStr(TimeServiceHelper.now() + "");
                    }
                }
                else if(StringUtils.equals(colKey, BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey())){
                    //主预算表
                    if(value != null && StringUtils.isNotEmpty(value.toString())){
                        rowData[i] = value;
                    }
                    else{
                        // A null or blank main budget info or sheet key is stored as an empty
                        // string rather than null. getApplytemplateDimRange reads these columns
                        // back by suffix.
                        rowData[i] = "";
                    }
                }
                else if(StringUtils.equals(colKey, BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey())){
                    //单据sheet
                    if(value != null && StringUtils.isNotEmpty(value.toString())){
                        rowData[i] = value;
                    }
                    else{
                        rowData[i] = "";
                    }
                }
                else if(value instanceof DynamicObjectCollection){
                    //维度分录
                    List<Long> baseDataIds = new ArrayList<>(16);
                    // Multi-select dimension entries are flattened to their base data ids joined
                    // by commas; for example, ids 101 and 102 become "101,102". The read methods
                    // split on commas to recover them.
                    for(DynamicObject baseData: (DynamicObjectCollection) value){
                        DynamicObject basedataObj = baseData.getDynamicObject("fbasedataid");
                        // Each entry must carry a fbasedataid object whose primary key is a Long,
                        // since the key is cast directly.
                        Long basedataId = (Long)basedataObj.getPkValue();
                        baseDataIds.add(basedataId);
                    }
                    rowData[i] = StringUtils.join(baseDataIds, ",");
                }
                else{
                    rowData[i] = value;
                }
            }
            paramsList.add(rowData);
        }
        return paramsList;
    }


    /**
     * 构建插入sql
     * @param tableName 表信息
     * @param columnList 列信息
     * @return String
     */
    private String buildInsertSql(String tableName, List<TableColumn> columnList) {
        // For columns with keys fa and fb this builds "insert into T(fid,fa,fb) values(?,?,?)".
        StringBuilder sql = new StringBuilder("insert into ").append(tableName);
        sql.append("(fid");
        // The SQL uses the database key (getKey), while the parameter builders read row values by
        // getColKey. Both follow the same columnList order.
        List<String> colKeys = columnList.stream().map(TableColumn::getKey)
                .collect(Collectors.toCollection(() -> new ArrayList<>(16)));
        String keyStr = StringUtils.join(colKeys, ",");
        keyStr = "," + keyStr;
        sql.append(keyStr);
        sql.append(") values(?");
        // One placeholder per configured column, added after the leading one for fid.
        List<String> flag = columnList.stream().map(tableColumn -> "?")
                .collect(Collectors.toCollection(() -> new ArrayList<>(16)));
        String join = StringUtils.join(flag, ",");
        join = "," + join;
        sql.append(join);
        sql.append(")");
        return sql.toString();
    }
    //endregion

    /**
     * 判断表中是否有记录
     * @param tableName 表名
     * @return boolean false-不存在
     */
    public boolean isHasDimRangeRecords(String tableName){
        if(StringUtils.isEmpty(tableName)){
            return false;
        }
        // Counts every row regardless of status.
        String sql = "select count(fid) count from " + tableName;
        try(DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute("epm"), sql)){
            // A missing data set or an empty result is reported as no records.
            if(null == ds || !ds.hasNext()){
                return false;
            }
            Row next = ds.next();
            Integer count = next.getInteger("count");
            return count > 0;
        }
    }

    /**
     * 获取指定模版已有的适用范围记录
     * @param templateId 模版
     * @return List<Map<String, Object>>
     */
    public List<Map<String, Object>> getDimRangeRecords(long templateId, StatusEnum statusEnum){
        List<Map<String, Object>> result = new ArrayList<>(16);
        // The column layout and table name come from the template's table config record.
        ApplyTemplateTableCfgEntity tableCfgEntity = ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(templateId);
        String columnJson = tableCfgEntity.getColumnjson();
        // An empty column JSON or a blank table name returns an empty list without querying.
        if(StringUtils.isEmpty(columnJson)){
            return result;
        }
        List<TableColumn> tableColumns = tableCfgEntity.getColumnList();
        String tableName = tableCfgEntity.getTablename();
        if(StringUtils.isEmpty(tableName)){
            return result;
        }
        List<String> colKeys = tableColumns.stream().map(TableColumn::getKey).collect(Collectors.toList());
        String selectKeys = String.join(",", colKeys);
        String sql = "select " + selectKeys + " from " + tableName;

        // A null statusEnum returns rows of every status. Otherwise only rows whose status column
        // equals statusEnum's code are returned.
        if(statusEnum != null){
            sql += " where f" + BussPlanEntryPresetFieldsEnum.STATUS.getKey() + " = '" + statusEnum.getCode() + "'";
        }
        try(DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)){
            while(ds != null && ds.hasNext()){
                Row next = ds.next();
                Map<String, Object> map = new HashMap<>(16);
                for(TableColumn tableColumn: tableColumns){
                    Object value = next.get(tableColumn.getKey());
                    // Null column values are left out, so callers find the key absent rather than
                    // mapped to null. The "_name" handling below relies on this to call toString
                    // safely.
                    if(null == value){
                        continue;
                    }
                    // The stored status code is replaced by the matching StatusEnum value. A code
                    // that matches no constant is kept as read.
                    if(StringUtils.equals(BussPlanEntryPresetFieldsEnum.STATUS.getColKey(), tableColumn.getColKey())){
                        //状态编码转换为枚举值
                        for(StatusEnum statusEnum1: StatusEnum.values()){
                            if(StringUtils.equals(statusEnum1.getCode(), value.toString())){
                                value = statusEnum1.getValue();
                            }
                        }
                    }
                    map.put(tableColumn.getColKey(), value);
                }
                result.add(map);
            }
        }
        return result;
    }

    /**
     * 批量获取模版对应的适用范围
     * @param templateIds 模版id
     * @param modelId 模型id
     * @return Map<Long, List < Map < String, Member>>>
     */
    public Map<Long, List<Map<String, Member>>> getBatchTemplateDimRange(List<Long> templateIds, Long modelId) {
        // A null or empty id list gives an empty map.
        Map<Long, List<Map<String, Member>>> result = new HashMap<>(16);
        if(CollectionUtils.isEmpty(templateIds)){
            return result;
        }
        for(Long templateId: templateIds){
            // computeIfAbsent means a template id listed twice is queried only once.
            result.computeIfAbsent(templateId, k -> getDimRangeDimCol(templateId, modelId));
        }
        return result;
    }

    /**
     * 获取维度列
     * @param templateId 模版id
     * @param modelId 模型id
     * @return List<Map<String, Member>>
     */
    private List<Map<String, Member>> getDimRangeDimCol(Long templateId, Long modelId) {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        List<Map<String, Member>> result = new ArrayList<>(16);
        // Only enabled range rows are expanded.
        List<Map<String, Object>> dimRangeRecords = getDimRangeRecords(templateId, StatusEnum.ENABLE);
        for(Map<String, Object> dimRangeRecord: dimRangeRecords){
            List<Map<String, Member>> maps = new ArrayList<>(16);
            // Starts with one empty combination, so the first dimension's members each produce
            // their own map.
            maps.add(new HashMap<>(16));
            for(Map.Entry<String, Object> entry: dimRangeRecord.entrySet()){
                Object value = entry.getValue();
                String key = entry.getKey();
                if(key.endsWith("_name")){//维度字段名称
                    // A key such as entryentity_businessplan_entity_name becomes "entity" after
                    // stripping, then "Entity" after capitalising the first letter. That
                    // capitalised value is the dimension number used for the cache lookup.
                    String dimNumber = key.replace("entryentity_businessplan_", "").replace("_name", "");
                    dimNumber = dimNumber.substring(0, 1).toUpperCase() + dimNumber.substring(1);
                    // 多个成员以逗号分隔保存，每个成员组合一条
                    List<Map<String, Member>> expanded = new ArrayList<>(16);
                    // Each id is combined with every combination built so far. With "1,2" on one
                    // dimension and "5" on another, [{}] grows to two maps, and then each of those
                    // gains the second dimension's member.
                    for (String id : StringUtils.split(value.toString(), ",")) {
                        Member member = modelCacheHelper.getMember(dimNumber, Long.parseLong(id.trim()));
                        for (Map<String, Member> map : maps) {
                            Map<String, Member> copy = new HashMap<>(map);
                            copy.put(dimNumber, member);
                            expanded.add(copy);
                        }
                    }
                    // A value that splits into no ids keeps the earlier combinations instead of
                    // emptying them.
                    maps = expanded.isEmpty() ? maps : expanded;
                }
            }
            // Each record contributes the full cartesian product of its dimensions' members. For
            // example, Entity "1,2" and Account "5" give {Entity:1, Account:5} and {Entity:2,
            // Account:5}.
            result.addAll(maps);
        }
        return result;
    }

    /**
     * 获取模版适用维度数据
     * @param templateId 模版id
     * @param modelId 模型id
     * @return List<ApplyTemplateBizRange>
     */
    public List<ApplyTemplateBizRange> getApplytemplateDimRange(Long templateId, Long modelId) {
        List<ApplyTemplateBizRange> results = new ArrayList<>(16);
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        List<Map<String, Object>> dimRangeRecords = getDimRangeRecords(templateId, StatusEnum.ENABLE);
        for(Map<String, Object> dimRangeRecord: dimRangeRecords){
            Map<String, List<Long>> map = new HashMap<>(16);
            ApplyTemplateBizRange range = new ApplyTemplateBizRange();
            for(Map.Entry<String, Object> entry: dimRangeRecord.entrySet()){
                Object value = entry.getValue();
                String key = entry.getKey();
                if(key.endsWith("_name")){//维度字段名称
                    String dimNumber = key.replace("entryentity_businessplan_", "").replace("_name", "");
                    String[] splitValue = StringUtils.split(value.toString(), ",");
                    for(String val: splitValue){
                        Long memberId = Long.parseLong(val);
                        // Capitalising inside the loop gives the same string on every pass after
                        // the first, so the lookup key stays as for example "Entity".
                        dimNumber = dimNumber.substring(0, 1).toUpperCase() + dimNumber.substring(1);
                        Member member = modelCacheHelper.getMember(dimNumber, memberId);
                        // Ids the model cache does not resolve are skipped.
                        if(member != null){
                            // Stores the ids of every member returned by getAllMembers, not only
                            // the selected id. Lists from several ids of the same dimension are
                            // appended, so an id can appear more than once.
                            List<Long> members = member.getAllMembers().stream().map(s -> s.getId()).collect(Collectors.toList());
                            List<Long> allmembers = map.computeIfAbsent(dimNumber, s -> new ArrayList<>(16));
                            allmembers.addAll(members);
                        }
                    }
                }else if(key.endsWith(FIELD_MAINBUDGETINFO)){
                    String v = value==null?"":value.toString();
                    range.setBudgetSumFieldKey(v);
                }else if(key.endsWith(FIELD_BUSINESSPLANSHEET)){
                    String v = value==null?"":value.toString();
                    // A null or empty value gives a list holding one empty string, not an empty
                    // list.
                    String[] split = v.split(",");
                    List<String> plankeys = new ArrayList<>(16);
                    for(String s:split){
                        plankeys.add(s);
                    }
                    range.setBizPlanKeys(plankeys);
                }
            }
            // A record with no resolved members leaves an empty map, which compareMemberId then
            // skips.
            range.setMembers(map);
            results.add(range);
        }
        return results;
    }


    /**
     * 比较指定的成员id是否在适用范围内
     * @param dimRange 适用范围
     * @param dimNumber 维度标识
     * @param dimMemberId 维度成员id
     * @return List<ApplyTemplateBizRange>
     */
    public List<ApplyTemplateBizRange> compareMemberId(List<ApplyTemplateBizRange> dimRange, String dimNumber, Long dimMemberId) {
        List<ApplyTemplateBizRange> finds = new ArrayList<>(16);
        for(ApplyTemplateBizRange range: dimRange){
            Map<String, List<Long>> members = range.getMembers();
            // A range with no member restrictions at all is never returned.
            if(members.isEmpty()){
                continue;
            }
            List<Long> memberids = members.get(dimNumber);
            // A range that lists no entry for dimNumber places no limit on that dimension, so it
            // matches any member id.
            if(memberids == null){
                finds.add(range);
                continue;
            }
            // Matching uses Long equality against the collected ids, which include each selected
            // member's getAllMembers result.
            if(!memberids.isEmpty() && memberids.contains(dimMemberId)){
                finds.add(range);
            }
        }
        return finds;
    }

    /**
     * 模版id+维度成员id
     * @param templateId 模版id
     * @param dimstr 维度成员字符串
     * @return String
     */
    public String getTemplateIdAndDimStr(String templateId, String dimstr){
        // For example, template "100" and dimstr "X" give "100@X".
        return templateId + "@" + dimstr;
    }

    /**
     * 获取当前操作人
     * @return Long
     */
    private Long getUserId(){
        // The user id of the current request context, converted to Long.
        return IDUtils.toLong(RequestContext.get().getUserId());
    }
}
