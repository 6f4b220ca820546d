/*
 * Supports data integration by reading id/number pairs from source-system tables copied into the
 * "epm" database, triggering a BaseDataSyncImpl sync whenever such a table is missing and failing
 * with KDBizException if it is still absent. Filter values and fetched rows are translated both
 * ways between member numbers and source ids, and getIdNumberMapFromEas is meant to feed
 * convertEasData. Further helpers create the default mapping category and schemes, serialize
 * system settings into LIKE prefixes for finding mapping schemes, and resolve member filters from
 * the model cache. getGlBaseDataAndFilters picks the form and filter behind queryGlDataIdNumberMap
 * and queryGlAllChildNumber, and parserMemberMap uses that hierarchy to expand mappings to child
 * members. Organisation id maps can be held in the thread cache for each cost view.
 */
package kd.epm.eb.business.easupgrade.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.execute.ConditionExecutor;
import kd.epm.eb.business.analyzeReport.factory.ConditionExecutorFactory;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.BaseFormLockType;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMapBaseInfo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.GLMapCondition;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.entity.GlPeriod;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.dataintegration.entity.IntegrationRange;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.syssetting.BcmSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.GlSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.dataintegration.executor.DimMapConditionExecutor;
import kd.epm.eb.business.dataintegration.executor.DimMapEqualsConditionExecutor;
import kd.epm.eb.business.dataintegration.executor.DimMapInConditionExecutor;
import kd.epm.eb.business.dataintegration.executor.DimMapNullConditionExecutor;
import kd.epm.eb.business.easupgrade.constant.EasUpgradeConstants;
import kd.epm.eb.business.easupgrade.sync.BaseDataSyncImpl;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.CompareSign;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbIntegrationLog;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * eas子系统迁移专用方法类
 */
public class EASDataIntegrationUtil {


    /**
     * Reads the "dimsource" string of each row and hands it to getDimSources. A row holding "a,b"
     * and a row holding "c" give [a, b, c]. Duplicates across rows are kept in order.
     */
    public static List<String> getDimsources(DynamicObjectCollection dimmapCol) {
        return getDimSources(dimmapCol, (obj -> obj.getString("dimsource")));
    }

    /**
     * 根据提供的迭代器和取值委托获取维度来源字段集合
     *
     * @param sourceData 数据源
     * @param fieldStrSupplier 维度来源函数委托
     * @return 维度来源字段集合
     */
    public static <T> List<String> getDimSources(Iterable<T> sourceData, Function<T, String> fieldStrSupplier) {
        // 维度来源字段集合
        List<String> fieldList = new ArrayList<>(10);
        // 判空
        if (sourceData != null) {
            // A null iterable returns an empty list, and each row is split independently, so the
            // output keeps row order and then token order.
            for (T data : sourceData) {
                // 维度来源字段字符串
                String fieldStr = fieldStrSupplier.apply(data);
                // Rows whose supplier returns null add nothing. StringUtils.split already drops
                // empty tokens, so ",a,,b" yields [a, b], and the isNotEmpty check below only
                // repeats that guard.
                if (fieldStr != null) {
                    // 根据分隔符进行截断
                    String[] fieldArr = StringUtils.split(fieldStr, ",");
                    for (String field : fieldArr) {
                        if (StringUtils.isNotEmpty(field)) {
                            // 加入维度来源字段集合
                            fieldList.add(field);
                        }
                    }
                }
            }
        }
        return fieldList;
    }

    // 从EAS中获取ID与number的对比
    public static Map<String, Map<String, String>> getIdNumberMapFromEas(List<String> dimsources, long easdbid) {
        // Result is dimension source → (source id → number). Sources missing from
        // EAS_DIM_TABLE_MAP are skipped without an entry, so callers must handle a null inner map,
        // as convertEasData does.
        Map<String, Map<String, String>> tableIdNumberMap = new HashMap<>(dimsources.size()); // key:维度来源 value idnumbermap
        for (String dimsource : dimsources) {
            // 维度字段
            if (EasUpgradeConstants.EAS_DIM_TABLE_MAP.containsKey(dimsource)) {
                // The synced table name comes from the database id plus the mapped source table.
                // If it does not exist a sync runs first, and only a second missing check raises
                // the error naming the table.
                String table = EASDimUpgradeUtils.getSyncTable(easdbid, EasUpgradeConstants.EAS_DIM_TABLE_MAP.get(dimsource));
                if (!SqlBatchUtils.hasTable(table)) {
                    BaseDataSyncImpl sync = new BaseDataSyncImpl();
                    sync.startSync(Long.valueOf(easdbid), table);
                }
                if (SqlBatchUtils.hasTable(table)) { // 表判存
                    String fid = "fid";
                    // Version and scenario tables keep their key in a differently named column, so
                    // the selected id column changes for those two sources and the same name is
                    // used to read the row.
                    if ("fversion".equals(dimsource)) {
                        fid = "fversionid";
                    } else if ("fscenario".equals(dimsource)) {
                        fid = "fscenarioid";
                    }
                    String queryDimSql = "select " + fid + ",fnumber from " + table;
                    DataSet dataSet = getDataSet(queryDimSql);
                    if (dataSet != null) {
                        while (dataSet.hasNext()) {
                            Row row = dataSet.next();
                            // The inner map is created only when a row arrives, so a source whose
                            // table is empty gets no entry at all. A repeated id keeps the number
                            // from the last row read.
                            Map<String, String> idNumberMap = tableIdNumberMap.computeIfAbsent(dimsource, e -> new HashMap<>(16));
                            idNumberMap.put(row.getString(fid), row.getString("fnumber"));
                        }
                    }
                } else {
                    throw new KDBizException(ResManager.loadResFormat("数据表检查 - %1 数据表不存在，请检查。", "EASTableChecker_1", "epm-eb-business", table));
                }
            }
        }
        return tableIdNumberMap;
    }

    /**
     * Runs a parameterless query on the "epm" route under a fixed algo key. Only
     * getIdNumberMapFromEas uses it.
     */
    private static DataSet getDataSet(String sql) {
        return DB.queryDataSet("epm_dataintergation_eas", DBRoute.of("epm"), sql);
    }

    // 查询 eas 的映射关系
    public static Map<String, String> getNumberIdMapFromEas(String dimsource, List<String> numbers, long easdbid) {
        // Reverse lookup of getIdNumberMapFromEas, limited to the given numbers and keyed number →
        // source id. An empty number list returns an empty map without checking, syncing or
        // querying the table.
        Map<String, String> numberIdMap = new HashMap<>(16);
        // 获取维度eas维度表名
        String table = EASDimUpgradeUtils.getSyncTable(easdbid, EasUpgradeConstants.EAS_DIM_TABLE_MAP.get(dimsource));
        if (numbers.size() > 0) {
            if (!SqlBatchUtils.hasTable(table)) {
                BaseDataSyncImpl sync = new BaseDataSyncImpl();
                sync.startSync(Long.valueOf(easdbid), table);
            }
            // 是否存在数据表
            if (SqlBatchUtils.hasTable(table)) {
                String fid = "fid";
                if ("fversion".equals(dimsource)) {
                    fid = "fversionid";
                } else if ("fscenario".equals(dimsource)) {
                    fid = "fscenarioid";
                }
                // One "?" placeholder is appended per number and the trailing comma is cut off, so
                // three numbers give "... where fnumber in (?,?,?)" with the numbers bound as
                // parameters in the same order.
                String queryDimSql = "select " + fid + ",fnumber from " + table + " where fnumber in (";
                // 拼接number参数占位符
                StringBuilder stringBuilder = new StringBuilder(queryDimSql);
                List<Object> params = new ArrayList<>(numbers.size());
                for (String number : numbers) {
                    stringBuilder.append("?").append(",");
                    params.add(number);
                }
                queryDimSql = stringBuilder.substring(0, stringBuilder.length() - 1) + ")";
                DataSet dataSet = DB.queryDataSet("epm_dataintergation_getNumberIdMapFromEas", DBRoute.of("epm"), queryDimSql, params.toArray());
                if (dataSet != null) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        numberIdMap.put(row.getString("fnumber"), row.getString(fid));
                    }
                }
            } else {
                throw new KDBizException(ResManager.loadResFormat("数据表检查 - %1 数据表不存在，请检查。", "EASTableChecker_1", "epm-eb-business", table));
            }
        }
        return numberIdMap;
    }

    // 将EAS数据中的维度值转换为编码
    public static void convertEasData(List<Map<String, String>> datas, List<String> dimsources, Map<String, Map<String, String>> idNumberMapFromEas) {
        // Rewrites each row map in place. The column key is "f" plus the dimension source, and
        // values that cannot be resolved are left unchanged.
        for (Map<String, String> data : datas) {
            for (String dimsource : dimsources) {
                // 取值逻辑
                // 维度字段(都会以f开头)  维度来源(eas_upg_eb_dim_map) 维度获取号码的字段(EAS_DIM_TABLE_MAP)
                String dimKey = "f" + dimsource;
                String memberValue = data.get(dimKey);
                // 自定义维度单独处理
                if (EASDimUpgradeUtils.isCustomDim(dimsource)) {
                    String[] strs = memberValue.split(":");
                    if (strs.length > 1) {
                        data.put(dimKey, strs[1]);
                    }
                } else {
                    // 维度表数据更新
                    if (EasUpgradeConstants.EAS_DIM_TABLE_MAP.containsKey(dimsource)) {
                        Map<String, String> idNumberMap = idNumberMapFromEas.get(dimsource);
                        if (idNumberMap != null) {
                            String number = idNumberMap.get(memberValue);
                            if (StringUtils.isNotEmpty(number)) {
                                data.put(dimKey, number);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds uppercase reference field → source number for the custom dimension keys of the filter
     * map. "f2" is excluded because convertFilterParamMap handles it as the account dimension.
     * With no custom keys the table is not checked and an empty map is returned.
     */
    private static Map<String, String> getCustomDimSrcNumberMap(Map<String, List<String>> filterParamMap, long easdbid) {
        Map<String, String> refMap = new HashMap<>(16);
        String table = EASDimUpgradeUtils.getSyncTable(easdbid, "T_MBG_MBGDIM");
        // 存放自定义维度集合
        List<String> customDims = new ArrayList<>(10);
        for (Map.Entry<String, List<String>> entry : filterParamMap.entrySet()) {
            String field = entry.getKey();
            if (!"f2".equals(field) && EASDimUpgradeUtils.isCustomDim(field)) {
                customDims.add(field.toUpperCase()); // eas表数据都是大写的
            }
        }
        if (customDims.size() > 0) {
            if (!SqlBatchUtils.hasTable(table)) {
                BaseDataSyncImpl sync = new BaseDataSyncImpl();
                sync.startSync(Long.valueOf(easdbid), table);
            }
            if (SqlBatchUtils.hasTable(table)) {
                String queryDimSql = "select fsrcnumber,freffield from " + table + " where freffield in (";
                // 拼接维度
                StringBuilder stringBuilder = new StringBuilder(queryDimSql);
                for (String dim : customDims) {
                    // Keys are written into the IN list as quoted uppercase literals rather than
                    // bound parameters. Keys x and y give "in ('X','Y')", and the last comma is
                    // stripped below.
                    stringBuilder.append("'").append(dim).append("'").append(",");
                }
                queryDimSql = stringBuilder.substring(0, stringBuilder.length() - 1) + ")";
                DataSet dataSet = DB.queryDataSet("epm_dataintergation_getNumberIdMapFromEas", DBRoute.of("epm"), queryDimSql);
                if (dataSet != null) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        refMap.put(row.getString("freffield"), row.getString("fsrcnumber"));
                    }
                }
            } else {
                throw new KDBizException(ResManager.loadResFormat("数据表检查 - %1 数据表不存在，请检查。", "EASTableChecker_1", "epm-eb-business", table));
            }
        }
        return refMap;
    }

    /**
     * Turns each filter value list from member numbers into the form stored on the source side,
     * replacing the list on the entry. A null or empty database id leaves the whole map as it was.
     */
    public static void convertFilterParamMap(Map<String, List<String>> filterParamMap, long easdbid) {
        if (IDUtils.isNull(easdbid)) {
            return;
        }
        // The custom-dimension prefixes are fetched once for all keys before the loop, so the
        // table is read at most once here whatever the number of custom keys.
        Map<String, String> refMap = getCustomDimSrcNumberMap(filterParamMap, easdbid);
        for (Map.Entry<String, List<String>> entry : filterParamMap.entrySet()) {
            String field = entry.getKey();
            List<String> values = entry.getValue();
            List<String> convertValues = new ArrayList<>(values.size());
            // 科目维度处理
            if ("f2".equals(field)) {
                for (String value : values) {
                    convertValues.add("Acc:" + value);
                }
            } else {
                // 自定义维度处理
                if (EASDimUpgradeUtils.isCustomDim(field)) {
                    // A custom value becomes srcNumber:value when a source number exists for the
                    // uppercase key, for example prefix P and value 100 give "P:100". Otherwise
                    // the plain value is kept.
                    for (String value : values) {
                        String srcNumber = refMap.get(field.toUpperCase());
                        if (StringUtils.isNotEmpty(srcNumber)) {
                            convertValues.add(srcNumber + ":" + value);
                        } else {
                            convertValues.add(value);
                        }
                    }
                } else { // 普通维度
                    // Ordinary dimensions issue one number→id query per field, and each value
                    // becomes its source id when found or stays as its number otherwise. Keys
                    // without a table mapping are copied unchanged.
                    if (EasUpgradeConstants.EAS_DIM_TABLE_MAP.containsKey(field)) {
                        // 获取维度在eas中的映射关系
                        Map<String, String> numberIdMap = getNumberIdMapFromEas(field, values, easdbid);
                        for (String value : values) {
                            String id = numberIdMap.get(value);
                            if (StringUtils.isNotEmpty(id)) {
                                convertValues.add(id);
                            } else {
                                convertValues.add(value);
                            }
                        }
                    } else {
                        convertValues.addAll(values);
                    }
                }
            }
            // Replacing the value of the current entry does not change the map's structure, so
            // doing it while iterating entrySet is allowed by the Map contract.
            entry.setValue(convertValues);
        }
    }

    // 获取默认映射分类id，不存在则新建
    public static Long getDefaultMapCat(Long modelId) {
        // Finds the "defaultCat" mapping category of the model and creates and saves one with a
        // new global id, the current user and the current time when none exists. The id is
        // returned in both cases.
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        QFilter qFilter = new QFilter("modelid", QCP.equals, modelId).and(new QFilter("number", QCP.equals, "defaultCat"));
        DynamicObject mapCat = QueryServiceHelper.queryOne("eb_integration_mapcat", "id", qFilter.toArray());
        if (mapCat == null) {
            mapCat = BusinessDataServiceHelper.newDynamicObject("eb_integration_mapcat");
            mapCat.set("modelid", modelId);
            mapCat.set("id", GlobalIdUtil.genGlobalLongId());
            mapCat.set("number", "defaultCat");
            mapCat.set("name", ResManager.loadKDString("默认分类", "EASDataIntegrationUtil_1", "epm-eb-business", new Object[0]));
            mapCat.set("creator", userId);
            mapCat.set("modifier", userId);
            mapCat.set("createtime", now);
            mapCat.set("modifytime", now);
            SaveServiceHelper.save(new DynamicObject[]{mapCat});
        }
        return mapCat.getLong("id");
    }

    // 获取默认映射方案 eas写死的
    public static Long getDefaultMemberMapIfEAS(IModelCacheHelper modelCache, String dimNumber, Long defaultMapCat) {
        // Looks up the scheme numbered dimNumber + "_default" in the model. When it is missing, a
        // new input-type scheme is built for that dimension under the given category, with fixed
        // source→target entries for metric, currency, data type and version.
        Long modelId = modelCache.getModelobj().getId();
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        // 维度映射方案号码
        String integrationMapNumber = dimNumber + "_default";
        QFilter qFilter1 = new QFilter("modelid", QCP.equals, modelId).and(new QFilter("number", QCP.equals, integrationMapNumber));
        DynamicObject integrationMap = QueryServiceHelper.queryOne("eb_integration_map", "id", qFilter1.toArray());
        if (integrationMap == null) { // 空的就新增
            integrationMap = BusinessDataServiceHelper.newDynamicObject("eb_integration_map");
            integrationMap.set("id", GlobalIdUtil.genGlobalLongId());
            integrationMap.set("number", integrationMapNumber);
            // getEnumByNumber must find an enum for dimNumber, because its Chinese name forms the
            // scheme name with the same "_default" suffix.
            integrationMap.set("name", SysDimensionEnum.getEnumByNumber(dimNumber).getChineseName() + "_default");
            integrationMap.set("type", "input");
            integrationMap.set("modelid", modelId);
            QFilter qFilter2 = new QFilter("model", QCP.equals, modelId);
            qFilter2.and(new QFilter("number", QCP.equals, dimNumber));
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle("epm_dimension", "id", qFilter2.toArray());
            // The target dimension is loaded by model and number and stored as the tdim reference
            // of the scheme.
            integrationMap.set("tdim", dimension);
            integrationMap.set("creator", userId);
            integrationMap.set("modifier", userId);
            integrationMap.set("createtime", now);
            integrationMap.set("modifytime", now);
            integrationMap.set("mapcat", defaultMapCat);
            // Each addIntegrationMapEntry call may add nothing, and dimensions outside the four
            // listed cases get no entries at all.
            DynamicObjectCollection entrys = integrationMap.getDynamicObjectCollection("entryentity");
            // 度量
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                // 默认金额
                addIntegrationMapEntry(entrys, "01", "Money", modelCache, dimNumber);
            } else if (SysDimensionEnum.Currency.getNumber().equals(dimNumber)) { // 币种
                addIntegrationMapEntry(entrys, "BB01", "CNY", modelCache, dimNumber);
            } else if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) { // 数据类型
                addIntegrationMapEntry(entrys, "BgData", "Budget", modelCache, dimNumber);
                addIntegrationMapEntry(entrys, "ActData", "Actual", modelCache, dimNumber);
            } else if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                addIntegrationMapEntry(entrys, "Ve", "ACTUAL", modelCache, dimNumber);
            }
            // 有分录才保存
            if (entrys.size() > 0) {
                SaveServiceHelper.save(new DynamicObject[]{integrationMap});
            }
        }
        return integrationMap.getLong("id");
    }

    // 添加维度分录
    private static void addIntegrationMapEntry(DynamicObjectCollection entrys, String srcNumber, String tarNumber, IModelCacheHelper modelCache, String dimNumber) {
        // An entry is added only when the target member exists in the model cache and is a leaf.
        // The source name is copied from the target member, and the entry is marked enabled.
        DynamicObject entry = new DynamicObject(entrys.getDynamicObjectType());
        Member member = modelCache.getMember(dimNumber, tarNumber);
        if (member != null && member.isLeaf()) {
            entry.set("sourcename", member.getName());
            entry.set("sourcenumber", srcNumber);
            entry.set("targetname", member.getName());
            entry.set("targetnumber", tarNumber);
            // 设置为已启用
            entry.set("state", Boolean.TRUE);
            entrys.add(entry);
        }
    }

    // 构建业务对象字段的下拉选项
    public static List<ComboItem> buildCombListOfSourceObj(DynamicObject newSourceObj, Long easDbId) {
        // Reloads the record by id from isc_metadata_schema and builds one combo item per
        // prop_entryentity row, with prop_name as the value.
        List<ComboItem> itemList = new ArrayList<>(16);
        if (newSourceObj != null) {
            newSourceObj = BusinessDataServiceHelper.loadSingle(newSourceObj.getLong("id"), "isc_metadata_schema");
            DynamicObjectCollection props = newSourceObj.getDynamicObjectCollection("prop_entryentity");
            Map<String, String> easFieldLabelMap = getEASFieldLabelMap(props, easDbId);
            for (DynamicObject prop : props) {
                String name = prop.getString("prop_label");
                String number = prop.getString("prop_name");
                String labelName = easFieldLabelMap.get(number);
                // 有标识
                if (labelName != null) {
                    name = name + " " + easFieldLabelMap.getOrDefault(number, name);
                }
                // 创建下拉框中的选项
                ComboItem item = new ComboItem(new LocaleString(name), number);
                itemList.add(item);
            }
        }
        return itemList;
    }

    // 获取eas的业务字段标识map
    public static Map<String, String> getEASFieldLabelMap(DynamicObjectCollection props, Long easdbId) {
        // Without a database id the result stays an empty map. Otherwise every prop_name is
        // collected and passed to the list-based overload.
        Map<String, String> easFieldLabelMap = new HashMap<>(props.size());
        if (IDUtils.isNotNull(easdbId)) {
            List<String> fields = new ArrayList<>(10);
            for (DynamicObject prop : props) {
                String number = prop.getString("prop_name");
                fields.add(number);
            }
            easFieldLabelMap = getEASFieldLabelMap(easdbId, fields);
        }
        return easFieldLabelMap;
    }

    // 获取eas的业务字段标识Map
    public static Map<String, String> getEASFieldLabelMap(Long easdbid, List<String> fields) {
        // Returns field → display label. Standard fields take the Chinese name of their mapped
        // system dimension, and custom fields take the localized name read from the synced
        // dimension table.
        Map<String, String> refMap = new HashMap<>(16);
        String table = EASDimUpgradeUtils.getSyncTable(easdbid, "T_MBG_MBGDIM");
        // The table check and possible sync happen whenever fields are given, even when none of
        // them is a custom dimension and the query below never runs.
        if (fields.size() > 0) {
            if (!SqlBatchUtils.hasTable(table)) {
                BaseDataSyncImpl sync = new BaseDataSyncImpl();
                sync.startSync(Long.valueOf(easdbid), table);
            }
            if (SqlBatchUtils.hasTable(table)) {
                String queryDimSql = "select fname_l1, fname_l2, fname_l3,freffield from " + table + " where freffield in (";
                StringBuilder stringBuilder = new StringBuilder(queryDimSql);
                boolean hasCustomDim = false;
                for (String field : fields) {
                    // 自定义维度
                    if (!"f2".equals(field) && EASDimUpgradeUtils.isCustomDim(field)) {
                        stringBuilder.append("'").append(field.toUpperCase()).append("'").append(",");
                        hasCustomDim = true;
                    } else {
                        // 如果是维度
                        SysDimensionEnum sysDimensionEnum = EasUpgradeConstants.EAS_EB_DIM_MAP.get(field);
                        if (sysDimensionEnum != null) {
                            refMap.put(field, sysDimensionEnum.getChineseName());
                        }
                    }
                }
                if (hasCustomDim) {
                    queryDimSql = stringBuilder.substring(0, stringBuilder.length() - 1) + ")";
                    // 自定义维度使用维度表中的名称
                    DataSet dataSet = DB.queryDataSet("epm_dataintergation_getNumberIdMapFromEas", DBRoute.of("epm"), queryDimSql);
                    if (dataSet != null) {
                        while (dataSet.hasNext()) {
                            Row row = dataSet.next();
                            // Reference fields come back uppercase and are lowercased so the keys
                            // match the caller's field names. The name is built from the fname_l1
                            // to fname_l3 columns by EASUpgradeUtils.getLocaleStr.
                            refMap.put(row.getString("freffield").toLowerCase(), EASUpgradeUtils.getLocaleStr(row, "fname").getLocaleValue());
                        }
                    }
                }
            } else {
                throw new KDBizException(ResManager.loadResFormat("数据表检查 - %1 数据表不存在，请检查。", "EASTableChecker_1", "epm-eb-business", table));
            }
        }
        return refMap;
    }

    // 打开各个方案页面
    public static void openMemberMapBaseForm(IFormView formView, IFormPlugin formPlugin, DataIntegrationDimMapBaseInfo mapInfo, String focusNodeId, Long modelId, BaseFormLockType lockType) {
        // Opens eb_datacollmembmap_base as a modal form with model id, lock type value and focused
        // category id as custom parameters. On close the "dimenMap" action is routed to the given
        // plugin's callback.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_datacollmembmap_base");
        formShowParameter.setShowTitle(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("ModelId", modelId);
        formShowParameter.setCustomParam("lockType", lockType.getVal());//设置状态
        formShowParameter.setCustomParam("eb_integration_mapcat", focusNodeId); //目录id
        if (mapInfo != null) {
            // The map info travels as JSON under "MapCatBaseInfo", which getOrSelMapInfo reads
            // back when it is not in select mode.
            formShowParameter.setCustomParam("MapCatBaseInfo", SerializationUtils.toJsonString(mapInfo)); //基础信息
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "dimenMap"));
        formView.showForm(formShowParameter);
    }

    /**
     * In select mode the info is built from the current model's type, schemetype, name and number
     * fields. Otherwise it is deserialized from the "MapCatBaseInfo" parameter, and null is
     * returned when that parameter is empty.
     */
    public static DataIntegrationDimMapBaseInfo getOrSelMapInfo(boolean isSelect, IFormView formView) {
        DataIntegrationDimMapBaseInfo mapBaseInfo = null;
        IDataModel dataModel = formView.getModel();
        if (isSelect) {
            mapBaseInfo = new DataIntegrationDimMapBaseInfo();
            mapBaseInfo.setIntegrationType(DataIntegrationType.getTypeByVal((String) dataModel.getValue("type")));
            mapBaseInfo.setSchemeType(IntegrationSchemeType.getTypeByVal((String) dataModel.getValue("schemetype")));
            mapBaseInfo.setName((String) dataModel.getValue("name"));
            mapBaseInfo.setNumber((String) dataModel.getValue("number"));
        } else {
            String paramStr = (String) formView.getFormShowParameter().getCustomParam("MapCatBaseInfo");
            if (StringUtils.isNotEmpty(paramStr)) {
                mapBaseInfo = SerializationUtils.fromJsonString(paramStr, DataIntegrationDimMapBaseInfo.class);
            }
        }
        return mapBaseInfo;
    }

    /**
     * Deserializes into the SysSettingInfo subclass matching the scheme type, and unknown types
     * use the base class. An empty string gives a fresh EasSysSetting for CUSTOM and null for
     * every other type.
     */
    public static SysSettingInfo desSysSetting(String settingStr, IntegrationSchemeType schemeType) {
        SysSettingInfo settingInfo = null;
        if (StringUtils.isNotEmpty(settingStr)) {
            switch (schemeType) {
                case CUSTOM:
                    settingInfo = SerializationUtils.fromJsonString(settingStr, EasSysSetting.class);
                    break;
                case EB:
                    settingInfo = SerializationUtils.fromJsonString(settingStr, EbSysSetting.class);
                    break;
                case GL:
                    settingInfo = SerializationUtils.fromJsonString(settingStr, GlSysSetting.class);
                    break;
                case BCM:
                    settingInfo = SerializationUtils.fromJsonString(settingStr, BcmSysSetting.class);
                    break;
                default:
                    settingInfo = SerializationUtils.fromJsonString(settingStr, SysSettingInfo.class);
                    break;
            }
        } else {
            if (schemeType == IntegrationSchemeType.CUSTOM) {
                settingInfo = new EasSysSetting();
            }
        }
        return settingInfo;
    }

    /**
     * Serializes without useMulBizField and useRefField and replaces the closing brace with '%',
     * turning the JSON into a LIKE prefix. {"dim":1,"view":2} becomes {"dim":1,"view":2% and
     * matches stored strings that begin with the same fields in the same order.
     */
    public static String serSysSetting4Like(SysSettingInfo settingInfo) {
        String str = serSysSetting(settingInfo, "useMulBizField", "useRefField");
        if (str != null && str.charAt(str.length() - 1) == '}') {
            char[] chars = str.toCharArray();
            chars[chars.length - 1] = '%';
            str = new String(chars);
        }
        return str;
    }

    /**
     * Serializes the values reachable through getters into a JSON object by reflection. Fields are
     * taken from the class and its direct superclass only, and keys follow the getDeclaredFields
     * order, with the subclass first.
     */
    public static String serSysSetting(SysSettingInfo settingInfo, String... ignoreFields) {
        if (settingInfo == null) {
            return StringUtils.EMPTY;
        }
        Method[] methods = settingInfo.getClass().getMethods();
        Field[] fields = settingInfo.getClass().getDeclaredFields();
        Field[] parentFields = settingInfo.getClass().getSuperclass().getDeclaredFields();
        List<Field> allFields = new ArrayList<>(fields.length);
        allFields.addAll(Arrays.asList(fields));
        allFields.addAll(Arrays.asList(parentFields));
        Map<String, Object> valMap = new LinkedHashMap<>(16);
        Map<String, Method> fieldGetMethod = new HashMap<>(16);
        // Getter lookup is keyed by the lowercase property name without the get/is prefix, so
        // field "dim" pairs with getDim or isDim. getClass is excluded through the "Class" check.
        for (Method method : methods) {
            String methodName = method.getName();
            String fieldName = null;
            if (methodName.startsWith("get")) {
                fieldName = methodName.substring(3);
            } else if (methodName.startsWith("is")) {
                fieldName = methodName.substring(2);
            }
            if (fieldName != null && !fieldName.equals("Class")) {
                fieldGetMethod.put(fieldName.toLowerCase(), method);
            }
        }
        // Ignored names are removed from the getter lookup case-insensitively, so those fields are
        // never read and never written.
        if (ignoreFields != null) {
            for (String fieldKey : ignoreFields) {
                fieldGetMethod.remove(fieldKey.toLowerCase());
            }
        }
        try {
            for (Field field : allFields) {
                Method method = fieldGetMethod.get(field.getName().toLowerCase());
                if (method != null) {
                    // Null values are skipped, so unset properties do not appear in the JSON and
                    // the LIKE prefix covers only the fields that are set.
                    Object val = method.invoke(settingInfo);
                    if (val != null) {
                        valMap.put(field.getName(), val);
                    }
                }
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection failures from a getter surface as an unchecked RuntimeException around
            // the original cause.
            throw new RuntimeException(e);
        }
        return SerializationUtils.toJsonString(valMap);
    }

    /**
     * Returns the field group caption for the scheme and whether the name edit box is shown. Only
     * CUSTOM hides it, and unknown scheme types get an empty caption.
     */
    public static Pair<String, Boolean> getFieldGroupInfoByScheme(IntegrationSchemeType schemeType) {
        String groupName;
        boolean setNameEditBox = true;
        switch (schemeType) {
            case CUSTOM:
                groupName = ResManager.loadKDString("业务字段", "EASDataIntegrationUtil_2", "epm-eb-business", new Object[0]);
                setNameEditBox = false;
                break;
            case EB:
                groupName = ResManager.loadKDString("预算维度成员", "EASDataIntegrationUtil_3", "epm-eb-business", new Object[0]);
                break;
            case GL:
                groupName = ResManager.loadKDString("业务成员", "EASDataIntegrationUtil_4", "epm-eb-business", new Object[0]);
                break;
            case BCM:
                groupName = ResManager.loadKDString("合并报表维度成员", "EASDataIntegrationUtil_5", "epm-eb-business", new Object[0]);
                break;
            default:
                groupName = "";
                break;
        }
        return new Pair<>(groupName, setNameEditBox);
    }

    /**
     * The range column applies only to input integrations from a GL scheme. parserMemberMap uses
     * the same test to decide on child expansion.
     */
    public static boolean showRangeCol(DataIntegrationType type, IntegrationSchemeType schemeType) {
        return type == DataIntegrationType.INPUT && schemeType == IntegrationSchemeType.GL;
    }

    /**
     * Any setting other than EasSysSetting, null included, gives false.
     */
    public static boolean showBizFieldCol(SysSettingInfo sysSettingInfo) {
        return sysSettingInfo instanceof EasSysSetting && ((EasSysSetting) sysSettingInfo).isUseMulBizField();
    }

    /**
     * For each group of scheme ids, returns the ids of eb_integration_query records whose
     * integrationids set equals that group exactly. The result list is parallel to the input
     * groups.
     */
    public static List<List<Long>> getConditionIdsBySchemesGroup(List<Set<Long>> schemeIds) {
        Set<Long> allSchemeIds = new HashSet<>();
        schemeIds.forEach(allSchemeIds::addAll);
        // One load covers every group: records referencing any of the ids are read once and
        // compared in memory.
        DynamicObject[] objects = BusinessDataServiceHelper.load("eb_integration_query", "id,integrationids", new QFilter("integrationids.fbasedataid_id", QCP.in, allSchemeIds).toArray());
        Map<Long, Set<Long>> conditionSchemeMap = new HashMap<>(16);
        for (DynamicObject obj : objects) {
            Long conditionId = (Long) obj.getLong("id");
            DynamicObjectCollection integrationObjs = obj.getDynamicObjectCollection("integrationids");
            Set<Long> integrationIdSet = integrationObjs.stream().map(ob -> ob.getLong("fbasedataid_id")).collect(Collectors.toSet());
            conditionSchemeMap.put(conditionId, integrationIdSet);
        }
        List<List<Long>> result = new ArrayList<>(16);
        for (Collection<Long> groupSIds : schemeIds) {
            List<Long> cIds = new ArrayList<>(16);
            conditionSchemeMap.forEach((cId, sIds) -> {
                // Equal size plus containsAll on a set means equal sets. Group {1,2} matches a
                // record with {1,2}, but not one with {1} or {1,2,3}.
                if (groupSIds.size() == sIds.size() && sIds.containsAll(groupSIds)) {
                    cIds.add(cId);
                }
            });
            result.add(cIds);
        }
        return result;
    }

    /**
     * Single-id form of the collection overload, giving an empty list when the condition has no
     * schemes or is missing.
     */
    public static List<Long> getSchemeIdsByCondition(Long conditionId) {
        return getSchemeIdsByCondition(Collections.singletonList(conditionId)).getOrDefault(conditionId, new ArrayList<>(16));
    }

    public static Map<Long, List<Long>> getSchemeIdsByCondition(Collection<Long> conditionIds) {
        Map<Long, List<Long>> result = new HashMap<>(conditionIds.size());
        // Selecting the multi-valued basedata field yields one row per linked scheme, and the rows
        // are regrouped here into condition id → scheme ids.
        DynamicObjectCollection objects = QueryServiceHelper.query("eb_integration_query", "id,integrationids.fbasedataid_id as integrationid", new QFilter("id", QCP.in, conditionIds).toArray());
        for (DynamicObject obj : objects) {
            Long conditionId = (Long) obj.getLong("id");
            Long integrationId = (Long) obj.getLong("integrationid");
            result.computeIfAbsent(conditionId, key -> new ArrayList<>(16)).add(integrationId);
        }
        return result;
    }

    /**
     * A Set argument is used directly and any other collection is copied into a HashSet. The
     * answer is the single group's entry at index 0.
     */
    public static List<Long> getConditionIdsBySchemes(Collection<Long> schemeIds) {
        Set<Long> ids;
        if (schemeIds instanceof Set) {
            ids = (Set<Long>) schemeIds;
        } else {
            ids = new HashSet<>(schemeIds);
        }
        return getConditionIdsBySchemesGroup(Collections.singletonList(ids)).get(0);
    }

    /**
     * Builds dimension number → members for the execution. Each filter is resolved through the
     * model cache with the business model's view for that dimension, and a dimension that resolves
     * to no members raises KDBizException.
     */
    public static Map<String, List<Member>> parserMemberFilter(ExecuteCondition condition) {
        Long bizModelId = condition.getBizModelId();
        Long modelId = condition.getModelId();
        List<DataIntegrationQuery> dataIntegrationQueryList = condition.getFilters();
        boolean filterEntityPerm = condition.isFilterEntityPerm();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, List<Member>> dimMemberParamMap = new HashMap<>(16);
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(bizModelId);
        Map<String, List<Member>> replaceMembers = condition.getReplaceMembers();
        for (DataIntegrationQuery dataIntegrationQuery : dataIntegrationQueryList) {
            String dimNumber = dataIntegrationQuery.getDimNumber();
            // Entity is skipped when permission filtering is on, because it is rebuilt from
            // permissions below. Dimensions with replacement members are skipped because the
            // putAll below supplies them.
            if ((filterEntityPerm && SysDimensionEnum.Entity.getNumber().equals(dataIntegrationQuery.getDimNumber())) || replaceMembers.containsKey(dimNumber)) {
                continue;
            }
            List<Member> memberList = parserMemberFilter(modelCache, dataIntegrationQuery, viewMap.get(dimNumber));
            if (memberList.isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("%1维度不含成员，请检查过滤条件范围。", "DataIntegrationDataService_15", "epm-eb-business", dimNumber));
            }
            dimMemberParamMap.put(dimNumber, memberList);
        }
        dimMemberParamMap.putAll(replaceMembers);
        // Under permission filtering, Entity members are limited to those with write permission
        // that are not analyze members. This happens only when the permission set is non-null and
        // smaller than the dimension's member list; otherwise Entity gets no entry from this
        // block.
        if (filterEntityPerm) {
            Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, DimMembPermType.WRITE, true);
            if (permMembIds != null) {
                List<Member> allMemberList = modelCache.getMembers(viewMap.get(SysDimensionEnum.Entity.getNumber()), SysDimensionEnum.Entity.getNumber(), true);
                if (allMemberList.size() > permMembIds.size()) {
                    dimMemberParamMap.put(SysDimensionEnum.Entity.getNumber(), allMemberList.stream().filter(member -> !member.isAnalyzeMember() && permMembIds.contains(member.getId())).collect(Collectors.toList()));
                }
            }
        }
        return dimMemberParamMap;
    }

    /**
     * 解析成员过滤器，返回符合条件的成员列表
     *
     * @param modelCache       模型缓存助手
     * @param dataIntegrationQuery 数据集成查询对象
     * @param viewId           视图id
     * @return List<Member/ 符合条件的成员列表
     */
    public static List<Member> parserMemberFilter(IModelCacheHelper modelCache, DataIntegrationQuery dataIntegrationQuery, Long viewId) {
        // Each member pojo expands to members through the model cache using its number and its
        // scope string, which must parse as an int. Overlapping scopes can yield the same member
        // more than once, and a null query gives an empty list.
        List<Member> memberList = new ArrayList<>(10);
        if (dataIntegrationQuery != null) {
            // 获取过滤范围中的维度编码
            String dimNumber = dataIntegrationQuery.getDimNumber();
            // 获取过滤范围的成员参数参数列表
            List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = dataIntegrationQuery.getDataIntegrationMemberPojoList();
            for (DataIntegrationMemberPojo memberObj : dataIntegrationMemberPojoList) {
                memberList.addAll(modelCache.getMember(dimNumber, viewId, memberObj.getMemberNumberString(), Integer.parseInt(memberObj.getScopeString())));
            }
        }
        return memberList;
    }

    /**
     * Progress is the percentage of an action's logs no longer in WAIT or ING. Four logs with one
     * waiting and one running give 2*100/4 = 50. Integer division truncates, so one finished of
     * three gives 33, and no logs gives 100.
     */
    public static int getExecProgress(Long actionId) {
        List<EbIntegrationLog> logPjs = IntegrationLogHelper.getLogPjByAction(actionId);
        int progress;
        if (logPjs == null || logPjs.isEmpty()) {
            progress = 100;
        } else {
            int endCount = logPjs.size();
            for (EbIntegrationLog log : logPjs) {
                if (!IntegrationExecStatus.WAIT.getVal().equals(log.getStatusStr())
                        && !IntegrationExecStatus.ING.getVal().equals(log.getStatusStr())) {
                    continue;
                }
                endCount--;
            }
            progress = (endCount * 100) / logPjs.size();
        }
        return progress;
    }

    /**
     * Collects every non-empty dimmembmapid from all member maps of all dim map groups and loads
     * those schemes, giving an empty map for a null integration.
     */
    public static Map<Long, MemberMapPPO> loadRefMemberMap(AbstractDataIntegration dataIntegration) {
        if (dataIntegration != null) {
            Set<Long> memberMapIds = new HashSet<>(16);
            List<IntegrationDimMapGroup> dimMapGroups = dataIntegration.getDimMapGroups();
            dimMapGroups.forEach(group -> group.getMemberMaps().forEach(map -> {
                if (IDUtils.isNotEmptyLong(map.getDimmembmapid())) {
                    memberMapIds.add(map.getDimmembmapid());
                }
            }));
            return getMemberMapObj(memberMapIds);
        }
        return new HashMap<>(16);
    }

    /**
     * Loads eb_integration_map records in one call and wraps each as MemberMapPPO keyed by id. An
     * empty or null id set gives an empty map without loading.
     */
    public static Map<Long, MemberMapPPO> getMemberMapObj(Set<Long> mapIds) {
        Map<Long, MemberMapPPO> result = new HashMap<>();
        if (CollectionUtils.isNotEmpty(mapIds)) {
            DynamicObject[] mapObjs = BusinessDataServiceHelper.load(mapIds.toArray(), EntityMetadataCache.getDataEntityType("eb_integration_map"));
            if (mapObjs != null) {
                for (DynamicObject obj : mapObjs) {
                    Long id = obj.getLong("id");
                    result.put(id, MemberMapPPO.of(obj));
                }
            }
        }
        return result;
    }

    /**
     * Reads id, number and end date of the given periods from the PERIOD form. The
     * try-with-resources block closes the DataSet, and ids that are not found are simply absent.
     */
    public static List<GlPeriod> loadGlPeriodObj(Collection<Long> periodIds) {
        List<GlPeriod> result = new ArrayList<>(periodIds.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("loadGlPeriodObj", GlBizFieldType.PERIOD.getFieldFormKey(), "id,number,enddate", new QFilter("id", QCP.in, periodIds).toArray(), null)) {
            for (Row row : dataSet) {
                result.add(new GlPeriod(row.getLong("id"), row.getString("number"), row.getDate("enddate")));
            }
        }
        return result;
    }

    /**
     * Returns id → number for the base data behind a GL field type. A null form key from
     * getGlBaseDataAndFilters gives an empty map.
     */
    public static Map<Long, String> queryGlDataIdNumberMap(GlBizFieldType fieldType, Object glObj, Long costView, boolean loadOrgFromCache) {
        Map<Long, String> idNumberMap;
        // Organisation maps can be cached per thread under a key built from the cost view. The
        // loader calls this method again with the cache flag off, which takes the query branch.
        if (fieldType == GlBizFieldType.ORG && loadOrgFromCache) {
            idNumberMap = (Map<Long, String>) ThreadCache.get("gl_org_idNum_" + costView, () -> queryGlDataIdNumberMap(fieldType, glObj, costView, false));
        } else {
            idNumberMap = new HashMap<>(16);
            Pair<String, QFilter> glBaseDataAndFilters = getGlBaseDataAndFilters(fieldType, glObj, costView);
            String formKey = glBaseDataAndFilters.p1;
            if (formKey != null) {
                QFilter qFilter = glBaseDataAndFilters.p2;
                BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(formKey);
                String numberP = dataEntityType.getNumberProperty();
                String selFields;
                // For bos_org_structure the organisation's number and id are selected under the
                // number property name and "id", so the map is keyed by organisation id rather
                // than structure row id.
                if (formKey.equals("bos_org_structure")) {
                    // 组织结构取组织的编码和id
                    selFields = "org.number as " + numberP + ", org.id as id";
                } else {
                    selFields = numberP + ",id";
                }
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("getGlBasedataRows", formKey, selFields, qFilter == null ? null : new QFilter[]{qFilter}, null)) {
                    for (Row row : dataSet) {
                        idNumberMap.put(row.getLong("id"), row.getString(numberP));
                    }
                }
            }
        }
        return idNumberMap;
    }

    /**
     * @param parentNumbers 父级number
     * @param sourceIds 源字段id
     * @param fieldType 业务字段类型
     * @param glObj 科目表/业务对象
     * @param costView 核算体系/视图
     * @return Map<String, List<String>> 父级number -》所有子级number
     */
    public static Map<String, List<String>> queryGlAllChildNumber(Set<String> parentNumbers,Set<Long> sourceIds, GlBizFieldType fieldType, Long glObj, Long costView) {
        // Result is parent number → descendant numbers for the requested parents, and an empty
        // parent set returns an empty map. Accounts use an id-based walk keyed by
        // "number,orgnumber" strings, and other types use longnumber parsing or a parent-id walk.
        Map<String, List<String>> result = new HashMap<>(16);

        if (CollectionUtils.isNotEmpty(parentNumbers)) {
            Pair<String, QFilter> glBaseDataAndFilters = getGlBaseDataAndFilters(fieldType, glObj, costView);
            String formKey = glBaseDataAndFilters.p1;
            if (formKey != null) {
                QFilter qFilter = glBaseDataAndFilters.p2;
                // 科目处理
                if (fieldType == GlBizFieldType.ACCOUNT) {
                    queryGlAcctChildNumMap(result, sourceIds, qFilter);
                } else {
                    // 其他处理
                    if (formKey.equals("bos_org")) {
                        // bos_org is replaced by bos_org_structure with a fixed view filter, and
                        // the filter built by getGlBaseDataAndFilters is dropped for it.
                        formKey = "bos_org_structure";
                        qFilter = new QFilter("view", QCP.equals, 15);
                    }
                    BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(formKey);
                    if (dataEntityType != null) {
                        // 1、是否存在longnumber
                        // 2、是否存在父级字段
                        String numberP = dataEntityType.getNumberProperty();
                        DynamicProperty longNumberP = dataEntityType.getProperty("longnumber");
                        DynamicProperty parentP = dataEntityType.getProperty("parent");
                        if (parentP == null) {
                            parentP = dataEntityType.getProperty("parentid");
                        }
                        if ("bos_org_structure".equals(formKey)) {
                            // 组织结构取组织的编码
                            numberP = "org.number";
                        }
                        // The longnumber strategy is used only when the property exists and is
                        // stored in the database. Otherwise a parent or parentid property with a
                        // table alias is needed, and with neither the result stays empty.
                        if (longNumberP != null && !longNumberP.isDbIgnore()) {
                            String longNumKey = longNumberP.getName();
                            try (DataSet dataSet = QueryServiceHelper.queryDataSet("getGlBasedataRows", formKey, numberP + "," + longNumKey, qFilter == null ? null : new QFilter[]{qFilter}, null)) {
                                Character splitKey = null;
                                // Records the child under pNumber when pNumber is requested and
                                // returns true so parserParentNums stops. Each number is therefore
                                // filed only under its nearest requested ancestor in this
                                // strategy.
                                BiFunction<String, String, Boolean> pNumConsumer = (number, pNumber) -> {
                                    if (parentNumbers.contains(pNumber)) {
                                        result.computeIfAbsent(pNumber, key -> new LinkedList<>()).add(number);
                                        return true;
                                    }
                                    return false;
                                };
                                for (Row row : dataSet) {
                                    String number = row.getString(numberP);
                                    String longNumber = row.getString(longNumKey);
                                    // The separator is detected from the first row that has a
                                    // parent segment and is then reused for every later row.
                                    splitKey = parserParentNums(number, longNumber, splitKey, pNumConsumer);
                                }
                            }
                        } else if (parentP != null && StringUtils.isNotEmpty(parentP.getAlias())) {
                            String parentKey = parentP.getName();
                            Map<Long, Pair<Long, String>> idPidMap = new HashMap<>();
                            try (DataSet dataSet = QueryServiceHelper.queryDataSet("getGlBasedataRows", formKey, "id," + numberP + "," + parentKey, qFilter == null ? null : new QFilter[]{qFilter}, null)) {
                                for (Row row : dataSet) {
                                    String number = row.getString(numberP);
                                    Long id = row.getLong("id");
                                    Long pId = row.getLong(parentKey);
                                    idPidMap.put(id, new Pair<>(pId, number));
                                }
                            }
                            // 沿父级向上查找，最多20层
                            idPidMap.forEach((id1, numbPidMap) -> {
                                int deep = 0;
                                String number1 = numbPidMap.p2;
                                Pair<Long, String> pMap = idPidMap.get(numbPidMap.p1);
                                while (deep < 20 && pMap != null) {
                                    if (parentNumbers.contains(pMap.p2)) {
                                        result.computeIfAbsent(pMap.p2, key -> new LinkedList<>()).add(number1);
                                    }
                                    pMap = idPidMap.get(pMap.p1);
                                    deep++;
                                }
                            });
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds id → parent id for all accounts matching the filter, then walks each account up to 20
     * levels and records it under every requested parent id on the way.
     */
    private static void queryGlAcctChildNumMap(Map<String, List<String>> result ,Set<Long> parentIds, QFilter qFilter) {
        String formKey = GlBizFieldType.ACCOUNT.getFieldFormKey();
        Map<Long, Long> accountInfoMap = new HashMap<>();
        DynamicObjectCollection objects = QueryServiceHelper.query(formKey, "id,parent", qFilter == null ? null : new QFilter[]{qFilter});
        for (DynamicObject obj : objects) {
            Long id = obj.getLong("id");
            Long pId = obj.getLong("parent");
            accountInfoMap.put(id, pId);
        }
        Map<Long, List<Long>> resultIds = new HashMap<>(16);
        accountInfoMap.forEach((_id, _pId) -> {
            int deep = 0;
            while (deep < 20 && _pId != null) {
                if (parentIds.contains(_pId)) {
                    resultIds.computeIfAbsent(_pId, key -> new LinkedList<>()).add(_id);
                }
                _pId = accountInfoMap.get(_pId);
                deep++;
            }
        });
        if (resultIds.size() > 0) {
            // Parent and child ids are gathered into one key set so a single query can fetch
            // number and creating organisation number for all of them.
            Map<Long, String> allChildIdNumMap = new HashMap<>(16);
            resultIds.forEach((parentId, ids) -> {
                allChildIdNumMap.put(parentId, null);
                ids.forEach( childId -> {
                    String s = allChildIdNumMap.put(childId, null);
                });
            });
            objects = QueryServiceHelper.query(formKey, "id,number,createorg.number as orgnumber", new QFilter("id", QCP.in, allChildIdNumMap.keySet()).toArray());
            for (DynamicObject obj : objects) {
                Long id = obj.getLong("id");
                // Values become "number,orgnumber". A parent numbered 1001 whose creating
                // organisation is O1 is keyed "1001,O1", matching the composite source value built
                // in parserMemberMap.
                allChildIdNumMap.put(id, obj.getString("number") + "," + obj.getString("orgnumber"));
            }
            resultIds.forEach((parentId, ids) -> {
                String parentAOStr = allChildIdNumMap.get(parentId);
                List<String> childAOStr = new ArrayList<>(ids.size());
                ids.forEach( childId -> {
                    childAOStr.add(allChildIdNumMap.get(childId));
                });
                // Only parents that have descendants appear in the result, each keyed by its
                // composite string with its descendants' composite strings as the list.
                result.put(parentAOStr, childAOStr);
            });
        }
    }



    /**
     * Splits a long number whose last segment is the member's own number. lastIndex points at the
     * separator before that segment, and ancestors are read backward from there. Roots, whose
     * number is not shorter, return the separator unchanged.
     */
    private static Character parserParentNums(String number, String longNumber, Character splitKey, BiFunction<String, String, Boolean> pNumConsumer) {
        if (StringUtils.isNotEmpty(number) && StringUtils.isNotEmpty(longNumber) && number.length() < longNumber.length()) {
            int lastIndex = longNumber.length() - number.length() - 1;
            if (splitKey == null) {
                splitKey = longNumber.charAt(lastIndex);
            }
            char sKey = splitKey;
            StringBuilder sb = new StringBuilder();
            // For "01.0102.010201" and number "010201", lastIndex is 14-6-1 = 7 and the separator
            // is '.'. The backward scan builds "0102" and offers it; if it is not accepted, the
            // buffer resets, "01" is collected and offered after the loop.
            for (int index = (lastIndex - 1); index >= 0; index--) {
                char word = longNumber.charAt(index);
                if (word == sKey) {
                    boolean isReturn = pNumConsumer.apply(number, sb.reverse().toString());
                    sb.setLength(0);
                    if (isReturn) {
                        break;
                    }
                } else {
                    sb.append(word);
                }
            }
            // The root segment has no separator in front of it, so it is offered after the loop.
            // When a match caused the break the buffer was already cleared, so nothing is offered
            // twice.
            if (sb.length() > 0) {
                pNumConsumer.apply(number, sb.reverse().toString());
            }
            return splitKey;
        }
        return splitKey;
    }

    /**
     * 获取基础资料的formKey和过滤条件
     *
     * @param fieldType 业务字段
     * @param glObj     科目模型 或者 维度类型
     * @param costView  核算体系
     * @return formKey和过滤条件
     */
    public static Pair<String, QFilter> getGlBaseDataAndFilters(GlBizFieldType fieldType, Object glObj, Long costView) {
        // A DIMENSION or null field type is resolved through bd_asstacttype, by number when glObj
        // is a String and by id otherwise. Other types take the form key from the enum with a
        // cost-view, account-table or period-type filter, and any remaining type gets no filter.
        Pair<String, QFilter> glBaseDataAndFilters;
        if (fieldType == GlBizFieldType.DIMENSION || fieldType == null) {
            QFilter filter = glObj instanceof String ?new QFilter("number", QCP.equals, glObj): new QFilter("id", QCP.equals, glObj);
            DynamicObject asstactType = QueryServiceHelper.queryOne("bd_asstacttype", "valuetype,assistanttype,valuesource.id,filtercondition_tag", new QFilter[]{filter});
            // 是否存在辅助资料，然后非空转换为formKey和filter
            glBaseDataAndFilters = getGlBaseDataAndFilters(asstactType);
        } else {
            QFilter qFilter = null;
            String formKey = fieldType.getFieldFormKey();
            switch (fieldType) {
                case ORG:
                    qFilter = new QFilter("view", QCP.equals, costView);
                    break;
                case ACCOUNT:
                    qFilter = new QFilter("accounttable", QCP.equals, glObj);
                    break;
                case PERIOD:
                    qFilter = new QFilter("periodtype", QCP.equals, glObj);
                    break;
                default:
                    break;
            }
            glBaseDataAndFilters = new Pair<>(formKey, qFilter);
        }
        return glBaseDataAndFilters;
    }

    /**
     * 根据辅助资料拼接基础资料的formKey和过滤条件
     * @param asstactType 辅助资料
     * @return formKey和过滤条件
     */
    public static Pair<String, QFilter> getGlBaseDataAndFilters(DynamicObject asstactType) {
        // A null assistant type, or a value type other than "2" or "1", yields a null form key and
        // null filter, which callers treat as having no base data.
        String formKey = null;
        QFilter filter = null;
        if (asstactType != null) {
            // 值类型
            String dimValueType = asstactType.getString("valuetype");
            // Value type "2" reads assistant data details filtered by the group in
            // "assistanttype".
            if ("2".equals(dimValueType)) {
                // 辅助资料分组
                long groupId = asstactType.getLong("assistanttype");
                filter = new QFilter("group", QCP.equals, groupId);
                formKey = "bos_assistantdata_detail";
            } else if ("1".equals(dimValueType)) {
                // 基础资料过滤
                String entityName = asstactType.getString("valuesource.id");
                // Value type "1" uses the entity named in "valuesource.id" as the form key. Its
                // status filter is added only when the entity has a "status" property.
                if (StringUtils.isNotEmpty(entityName)) {
                    //   基础资料实体
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
                    DynamicProperty statusProp = entityType.getProperty("status");
                    if (statusProp != null) {
                        filter = new QFilter("status", QCP.equals, "C");
                    }
                    //   如果基础辅助资料 过滤条件数据不为空，则加入过滤
                    String conditionStr = asstactType.getString("filtercondition_tag");
                    if (StringUtils.isNotEmpty(conditionStr)) {
                        FlexBDValueCondition valueCondition = SerializationUtils.fromJsonString(conditionStr, FlexBDValueCondition.class);
                        FilterBuilder filterBuilder = new FilterBuilder(entityType, valueCondition.getFilterCondition(), true);
                        filterBuilder.buildFilter(true);
                        if (filterBuilder.getQFilters() != null) {
                            if (filter == null) {
                                // A tautological filter is created when there is no status filter,
                                // so the conditions parsed from filtercondition_tag always have a
                                // QFilter to be and-ed onto.
                                filter = new QFilter("1", QCP.equals, "1");
                            }
                            for (QFilter qf : filterBuilder.getQFilters()) {
                                filter = filter.and(qf);
                            }
                        }
                    }
                    formKey = entityName;
                }
            }
        }
        return new Pair<>(formKey, filter);
    }

    /**
     * Returns parent number → descendant numbers for a BCM dimension, reading number and
     * longnumber of members under the model, dimension and optional view filters. An unknown
     * dimension id returns an empty map.
     */
    public static Map<String, List<String>> queryBcmAllChildNumber(Set<String> parentNumbers, Long modelId, Long dimensionId, Long viewId) {
        Map<String, List<String>> result = new HashMap<>(parentNumbers.size());
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_dimension", "number,memberform", new QFilter("id", QCP.equals, dimensionId).toArray());
        if (dimObj != null) {
            String memberFormKey = (String) CommonServiceHelper.getValueFromDB("bcm_dimension", "memberform", "id", new Object[]{dimensionId});
            List<QFilter> qFilters = getBcmDimFilters(modelId, dimensionId, viewId);
            DynamicObjectCollection members = QueryServiceHelper.query(memberFormKey, "number,longnumber", qFilters.toArray(new QFilter[1]));
            for (DynamicObject member : members) {
                String longNumber = member.getString("longnumber");
                String number = member.getString("number");
                if (longNumber != null && number != null && longNumber.length() != number.length()) {
                    // Long numbers split on '!', and the member is recorded under every requested
                    // segment except itself. "A!B!C" for member C with parents {A, B} files C
                    // under both A and B. Root members, whose long number equals their number in
                    // length, are skipped.
                    for (String pNum : longNumber.split("!")) {
                        if (parentNumbers.contains(pNum) && !number.equals(pNum)) {
                            result.computeIfAbsent(pNum, key -> new LinkedList<>()).add(number);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The cslscheme filter is added only when the view id is non-empty, so without a view every
     * member of the dimension in the model matches.
     */
    public static List<QFilter> getBcmDimFilters(Long modelId, Long dimId, Long viewId) {
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        qFilters.add(new QFilter("dimension", QCP.equals, dimId));
        if (IDUtils.isNotEmptyLong(viewId)) {
            qFilters.add(new QFilter("cslscheme", QCP.equals, viewId));
        }
        return qFilters;
    }

    /**
     * Builds dimension number → members for each integration range, using the dataset's views for
     * member expansion. A null integration gives an empty map.
     */
    public static Map<String, List<Member>> parserMemberFilter(AbstractDataIntegration dataIntegration, IModelCacheHelper modelCacheHelper, IntegrationContext globalContext) {
        Map<String, List<Member>> memberFilters = new HashMap<>();
        if (dataIntegration != null) {
            Map<String, List<Member>> globalMemberFilters = globalContext.getMemberFilters();
            List<IntegrationRange> integrationRanges = dataIntegration.getIntegrationRanges();
            Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(dataIntegration.getDatasetid());
            for (IntegrationRange range : integrationRanges) {
                List<Member> members = null;
                Long datasetId = dataIntegration.getDatasetid();
                //    默认成员
                if (range.getGetValType() == DataIntegrationGetValType.CONDITION) {
                    // CONDITION ranges reuse the context's global filter members, and a dimension
                    // missing from that map is left out of the result. For Account, only members
                    // whose dataset id equals this integration's dataset are kept.
                    members = globalMemberFilters.get(range.getDimNumber());
                    if (members != null) {
                        //   科目 需要过滤数据集id
                        if (SysDimensionEnum.Account.getNumber().equals(range.getDimNumber())) {
                            members = members.stream().filter(member -> datasetId.equals(member.getDatasetId())).collect(Collectors.toList());
                        }
                    }
                } else {
                    //    取范围值
                    members = new ArrayList<>(16);
                    // Other ranges expand each range member through the model cache by number and
                    // integer range, so a non-numeric range string raises NumberFormatException.
                    for (MemberCondition condition : range.getRangeMembers()) {
                        List<Member> memberList = modelCacheHelper.getMember(range.getDimNumber(), viewIds.get(range.getDimNumber()),
                                condition.getNumber(), Integer.parseInt(condition.getRange()));
                        members.addAll(memberList);
                    }
                }
                if (members != null) {
                    memberFilters.put(range.getDimNumber(), members);
                }
            }
        }
        return memberFilters;
    }

    /**
     * 转化维度映射方案
     *
     * @param memberMapObj 维度映射方案对象
     * @param type 集成类型
     * @param scheme 方案类型
     * @param sourceSetting 来源系统设置
     * @return 业务字段 -> (源值 -> 目标编码与名称)
     */
    public static Map<String, Map<String, Pair<String, String>>> parserMemberMap(DynamicObject memberMapObj, DataIntegrationType type, IntegrationSchemeType scheme, SysSettingInfo sourceSetting) {
        // Returns biz field → (source key → target number and name). For INPUT integrations from a
        // GL scheme all rows fall under the empty-string key with ranges expanded to children.
        // Otherwise rows are keyed by bizfieldcol, and a later enabled row with the same source
        // key overwrites an earlier one.
        DynamicObjectCollection memberMapRows = memberMapObj.getDynamicObjectCollection("entryentity");
        //  value1的数据值 value2的数据名称（口径值需要）
        Map<String, Map<String, Pair<String, String>>> allMemberMap = new HashMap<>(16);
        if (showRangeCol(type, scheme)) {
            Set<String> sourcesVal = new HashSet<>(memberMapRows.size());
            Set<Long> sourceIds = new HashSet<>(16);
            String rangeVal_only = String.valueOf(RangeEnum.ONLY.getIndex());
            for (DynamicObject row : memberMapRows) {
                // Only enabled rows whose scope is not ONLY need descendants, so only their source
                // numbers and ids are sent to the hierarchy query.
                if (row.getBoolean("state") && !rangeVal_only.equals(row.getString("scope"))) {
                    String sourceNumber = row.getString("sourcenumber");
                    sourcesVal.add(sourceNumber);
                    sourceIds.add(row.getLong("sourceid"));
                }
            }
            Map<String, ThreeTuple<String, String, Integer>> _mMap = new HashMap<>(16);
            Map<String, List<String>> allChildMap = null;
            if (scheme == IntegrationSchemeType.GL && sourceSetting instanceof GlSysSetting) {
                GlSysSetting glSysSetting = (GlSysSetting) sourceSetting;
                allChildMap = queryGlAllChildNumber(sourcesVal, sourceIds, GlBizFieldType.getTypeByFieldKey(glSysSetting.getBizField()), glSysSetting.getGlObj(), glSysSetting.getCostView());
            }
            if (allChildMap == null) {
                allChildMap = new HashMap<>(16);
            }
            for (DynamicObject row : memberMapRows) {
                if (row.getBoolean("state")) {
                    String sourceValNum = row.getString("sourcenumber");
                    String refValNum = row.getString("assistnumber");
                    String targetValNum = row.getString("targetnumber");
                    String refObjNumber = row.getString("acctorgnumber");
                    String refObjNumber1 = row.getString("refacctorgnumber");
                    // A creating-org number turns the source into "number,org", the same shape as
                    // the account keys from queryGlAcctChildNumMap, so the child lookup below
                    // finds account descendants.
                    if (StringUtils.isNotEmpty(refObjNumber)) {
                        sourceValNum = sourceValNum + ',' + refObjNumber;
                    }
                    if (StringUtils.isNotEmpty(refObjNumber1)) {
                        refValNum = refValNum + ',' + refObjNumber1;
                    }
                    Integer range = row.getInt("scope");
                    //  同一源值有多条映射时，按父级的子级数量和范围优先级取舍
                    if (range == RangeEnum.ONLY.getIndex()
                            || range == RangeEnum.ALL.getIndex()) {
                        if (sourceSetting.isUseRefField()) {
                            // With reference fields on, keys join source and reference values with
                            // the fixed separator, and lookups must build keys the same way.
                            putMemberMapByLevel(_mMap, sourceValNum + "。.&.。" + refValNum,
                                    targetValNum, sourceValNum, range, allChildMap);
                        } else {
                            putMemberMapByLevel(_mMap, sourceValNum, targetValNum, sourceValNum, range, allChildMap);
                        }
                    }
                    if (range != RangeEnum.ONLY.getIndex()) {
                        // Descendants inherit the row's target, and the row's own source number is
                        // passed as their parent so putMemberMapByLevel can compare competing
                        // rows.
                        List<String> allChildNumbers = allChildMap.get(sourceValNum);
                        if (allChildNumbers != null) {
                            for (String childNum : allChildNumbers) {
                                if (sourceSetting.isUseRefField()) {
                                    putMemberMapByLevel(_mMap, childNum + "。.&.。" + refValNum,
                                            targetValNum, sourceValNum, range, allChildMap);
                                } else {
                                    putMemberMapByLevel(_mMap, childNum, targetValNum, sourceValNum, range, allChildMap);
                                }
                            }
                        }
                    }
                }
            }
            // 转换格式
            Map<String, Pair<String, String>> mMap = new HashMap<>(16);
            if (_mMap.size() > 0) {
                // Names are not kept in this branch: each pair carries only the target number,
                // with null as its name.
                _mMap.forEach((sourceKey, val) -> mMap.put(sourceKey, new Pair<>(val.item1, null)));
            }
            allMemberMap.put(StringUtils.EMPTY, mMap);
        } else {
            for (DynamicObject row : memberMapRows) {
                if (row.getBoolean("state")) {
                    String sourceField = row.getString("bizfieldcol");
                    Map<String, Pair<String, String>> mMap = allMemberMap.computeIfAbsent(sourceField, key -> new HashMap<>(16));
                    String sourceVal = row.getString("sourcenumber");
                    String refVal = row.getString("assistnumber");
                    String targetVal = row.getString("targetnumber");
                    String targetName = row.getString("targetname");
                    if (sourceSetting.isUseRefField()) {
                        mMap.put(sourceVal + "。.&.。" + refVal, new Pair<>(targetVal, targetName));
                    } else {
                        mMap.put(sourceVal, new Pair<>(targetVal, targetName));
                    }
                }
            }
        }
        return allMemberMap;
    }

    /**
     * Resolves two mappings for one source key. The new one wins when its parent has fewer
     * descendants, or the same number and a smaller range index. If X is first mapped through P
     * with 10 descendants and then through Q with 3, Q's target is kept.
     */
    private static void putMemberMapByLevel(Map<String, ThreeTuple<String, String, Integer>> memberMap, String sourceVal, String targetVal, String pNumber, Integer priority, Map<String, List<String>> allChildMap) {
        ThreeTuple<String, String, Integer> tValAndPnumb = memberMap.get(sourceVal);
        if (tValAndPnumb == null) {
            memberMap.put(sourceVal, new ThreeTuple<>(targetVal, pNumber, priority));
        } else {
            String prePNumber = tValAndPnumb.item2;
            Integer prePriority = tValAndPnumb.item3;
            List<String> prePChild = allChildMap.get(prePNumber);
            List<String> pChild = allChildMap.get(pNumber);
            // A parent missing from the child map counts as 0 descendants, so a value mapped
            // directly, with itself as parent and no children of its own, beats one inherited from
            // an ancestor.
            int size1 = prePChild == null ? 0 : prePChild.size();
            int size2 = pChild == null ? 0 : pChild.size();
            if ((size1 == size2 && priority < prePriority)
                    || size2 < size1) { // 当前等级>父级
                memberMap.put(sourceVal, new ThreeTuple<>(targetVal, pNumber, priority));
            }
        }
    }

    /**
     * Reads a field value from a GL row. Keys found in fieldKeyMap are read under their mapped
     * column name, and any other key is read from the nested "assgrp" map when that value is a
     * Map. A null row gives null.
     */
    public static String getGlValOnRow(Map<String, Object> rowData, String fieldKey, Map<String, String> fieldKeyMap) {
        String fieldVal = null;
        //   查询数据
        if (rowData != null) {
            String glFieldKey = fieldKeyMap.get(fieldKey);
            if (glFieldKey != null) {
                fieldVal = (String) rowData.get(glFieldKey);
            } else {
                Object assgrpMap = rowData.get("assgrp");
                if (assgrpMap instanceof Map) {
                    fieldVal = (String) ((Map) assgrpMap).get(fieldKey);
                }
            }
        }
        return fieldVal;
    }

    /**
     * Builds a condition executor from GL map conditions, returning null for a null or empty list.
     * Account values are matched by the organisation-qualified string from accountOrgInfo for each
     * member id, and other fields by member number.
     */
    public static ConditionExecutor parserCondition(List<GLMapCondition> conditions, Map<Long, String> accountOrgInfo) {
        ConditionExecutor conditionExecutor = null;
        if (conditions != null && conditions.size() > 0) {
            conditionExecutor = ConditionExecutorFactory.getExecutor(conditions, (condition) -> {
                GLMapCondition mapCondition = (GLMapCondition) condition;
                DimMapConditionExecutor executor = null;
                String fieldKey = mapCondition.getField();
                boolean isAccount = mapCondition.getFieldType() == GlBizFieldType.ACCOUNT;
                Set<String> filedValNumberSet = mapCondition.getMemValues().stream().map(obj -> isAccount ? accountOrgInfo.get(obj.getId()) : obj.getNumber()).collect(Collectors.toSet());
                CompareSign compareSign = mapCondition.getCompareSign();
                // Each pair of signs shares one executor class. Negated signs set rollback to
                // invert the result, and an unrecognised sign gives a null executor to the
                // factory.
                switch (compareSign) {
                    case in:
                    case not_in:
                        executor = new DimMapInConditionExecutor(fieldKey, filedValNumberSet);
                        break;
                    case equals:
                    case not_equals:
                        executor = new DimMapEqualsConditionExecutor(fieldKey, filedValNumberSet);
                        break;
                    case is_null:
                    case is_notnull:
                        executor = new DimMapNullConditionExecutor(fieldKey, filedValNumberSet);
                        break;
                    default:
                        break;
                }
                if (executor != null) {
                    executor.setRollback(compareSign == CompareSign.not_in || compareSign == CompareSign.not_equals || compareSign == CompareSign.is_notnull);
                }
                return executor;
            });
        }
        return conditionExecutor;
    }

    /**
     * Wraps the GL cost view, object id and field key in a GlSysSetting for the shared filter
     * builder.
     */
    public static QFilter getGlDimMemberMapFilter(DataIntegrationType integrationType, GlBizFieldType fieldType,
                                                  Long glObjId, Long costViewId, Long ebModelId, Long dataSetId, Long ebDimId, Long dimViewId) {
        GlSysSetting sysSetting = new GlSysSetting();
        sysSetting.setCostView(costViewId);
        sysSetting.setGlObj(glObjId);
        sysSetting.setBizField(fieldType.getFieldKey());
        return getDimMemberMapFilter(integrationType, IntegrationSchemeType.GL, sysSetting, ebModelId, dataSetId, ebDimId, dimViewId);
    }

    /**
     * EB output always places the EB setting on the source side of the filter.
     */
    public static QFilter getEbDimMemberMapFilter(Long ebModelId, Long dataSetId, Long ebDimId, Long dimViewId) {
        return getDimMemberMapFilter(DataIntegrationType.OUTPUT, IntegrationSchemeType.EB, null, ebModelId, dataSetId, ebDimId, dimViewId);
    }

    /**
     * Wraps the BCM model, dimension and view ids in a BcmSysSetting for the shared filter
     * builder.
     */
    public static QFilter getBcmDimMemberMapFilter(DataIntegrationType integrationType, Long bcmModelId, Long bcmDimId, Long bcmDimViewId, Long ebModelId, Long dataSetId, Long ebDimId, Long dimViewId) {
        BcmSysSetting sysSetting = new BcmSysSetting();
        sysSetting.setModel(bcmModelId);
        sysSetting.setDim(bcmDimId);
        sysSetting.setView(bcmDimViewId);
        return getDimMemberMapFilter(integrationType, IntegrationSchemeType.BCM, sysSetting, ebModelId, dataSetId, ebDimId, dimViewId);
    }

    /**
     * The biz field keys are stored as filter fields and then taken out again in
     * getDimMemberMapFilter.
     */
    public static QFilter getEasDimMemberMapFilter(DataIntegrationType integrationType, Long sourceObjId,
                                                   Long ebModelId, Long dataSetId, Long ebDimId, Long dimViewId, String... bizFieldKey) {
        EasSysSetting sysSetting = new EasSysSetting();
        sysSetting.setObj(sourceObjId);
        sysSetting.setFilterFields(bizFieldKey);
        return getDimMemberMapFilter(integrationType, IntegrationSchemeType.CUSTOM, sysSetting, ebModelId, dataSetId, ebDimId, dimViewId);
    }

    public static QFilter getDimMemberMapFilter(DataIntegrationType integrationType, IntegrationSchemeType schemeType, SysSettingInfo settingInfo,
                                                Long ebModelId, Long dataSetId, Long ebDimId, Long dimViewId) {
        // Builds the filter finding mapping schemes for one model dimension, with the model cache
        // resolving the dimension id.
        QFilter qFilter = new QFilter("modelid", QCP.equals, ebModelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ebModelId);
        Dimension dimension = modelCacheHelper.getDimension(ebDimId);
        EbSysSetting ebSysSetting = new EbSysSetting();
        ebSysSetting.setDim(ebDimId);
        // Without a view, dimensions other than AuditTrail fall back to the dimension's base view
        // when one exists. Otherwise the given view is used, even when it is empty.
        if (IDUtils.isEmptyLong(dimViewId) && !SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
            Long baseViewId = modelCacheHelper.getBaseViewIdOnDim(dimension.getNumber());
            if (IDUtils.isNotEmptyLong(baseViewId)) {
                ebSysSetting.setView(baseViewId);
            }
        } else {
            ebSysSetting.setView(dimViewId);
        }
        // Only Account scopes its side of the setting by dataset.
        if (dimension.getNumber().equals(SysDimensionEnum.Account.getNumber())) {
            ebSysSetting.setDataset(dataSetId);
        }
        // For EB output the EB setting is matched as source. In every other case it is matched as
        // target, and the other system's setting, when given, as source.
        if (integrationType == DataIntegrationType.OUTPUT && schemeType == IntegrationSchemeType.EB) {
            qFilter.and("sourcesysinfo", QCP.like, serSysSetting4Like(ebSysSetting));
        } else {
            qFilter.and("targetsysinfo", QCP.like, serSysSetting4Like(ebSysSetting));
            // Filter fields are cleared before serializing so they stay out of the LIKE prefix and
            // are matched against entry bizfieldcol with IN instead. The caller's setting is left
            // with null filter fields.
            if (settingInfo instanceof EasSysSetting) {
                String[] easFieldKey = ((EasSysSetting) settingInfo).getFilterFields();
                ((EasSysSetting) settingInfo).setFilterFields(null);
                qFilter.and("sourcesysinfo", QCP.like, serSysSetting4Like(settingInfo));
                qFilter.and("entryentity.bizfieldcol", QCP.in, easFieldKey);
            } else if (settingInfo != null) {
                qFilter.and("sourcesysinfo", QCP.like, serSysSetting4Like(settingInfo));
            }
        }
        return qFilter;
    }

    /**
     * Formats each query as "name：number_memberName(scope),...；" using full-width colon and
     * semicolon, which showExecuteRangeInfo splits on. Dimensions unknown to the cache show their
     * number and the raw JSON of the member list.
     */
    public static String parserRange2Show(List<DataIntegrationQuery> queryList, IModelCacheHelper modelCacheHelper) {
        StringBuilder sb = new StringBuilder();
        for (DataIntegrationQuery query : queryList) {
            String dimNumber = query.getDimNumber();
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            if (dimension == null) {
                sb.append(dimNumber).append('：');
                sb.append(SerializationUtils.toJsonString(query.getDataIntegrationMemberPojoList()));
            } else {
                sb.append(dimension.getName()).append('：');
                if (query.getDataIntegrationMemberPojoList().size() > 0) {
                    for (DataIntegrationMemberPojo memberPojo : query.getDataIntegrationMemberPojoList()) {
                        Member member = dimension.getMember(memberPojo.getMemberNumberString());
                        sb.append(memberPojo.getMemberNumberString()).append('_');
                        if (member != null) {
                            sb.append(member.getName());
                        }
                        RangeEnum rangeEnum = RangeEnum.getRangeByVal(memberPojo.getScopeString());
                        // Scopes that RangeEnum does not recognise are shown as their raw string.
                        sb.append('(').append(rangeEnum == null ? memberPojo.getScopeString() : rangeEnum.getName()).append(')');
                        sb.append(',');
                    }
                    // Drops the comma after the last member. Only non-empty lists reach this, so
                    // the colon is never cut.
                    sb.setLength(sb.length() - 1);
                }
            }
            sb.append('；');
        }
        return sb.toString();
    }

    /**
     * 显示集成范围信息
     */
    public static void showExecuteRangeInfo(String scopeString, IFormView formView) {
        // Shows the range text from parserRange2Show in a read-more alert, and blank text opens
        // nothing.
        if (StringUtils.isBlank(scopeString)) {
            return;
        }
        // 每个维度一段，维度名称与成员范围分行显示
        String finalScopeString = Arrays.stream(scopeString.split("；"))
                .map(item -> {
                    // Each segment splits at its first full-width colon into name and members on
                    // separate lines. A segment without a colon gives indexOf -1, an empty name
                    // and the whole segment as members. The trailing semicolon leaves no empty
                    // final segment, because String.split drops trailing empty strings.
                    int indexOfInt = item.indexOf("：");
                    String dimensionNameString = item.substring(0, indexOfInt + 1);
                    String memberScopeString = item.substring(indexOfInt + 1);
                    return dimensionNameString + "\n" + memberScopeString;
                }).collect(Collectors.joining("\n\n", "\n", ""));
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        dynamicAlertPojo.setTitleString(ResManager.loadKDString("执行范围", "DataIntegrationLogListPlugin_01", "epm-eb-formplugin", new Object[0]));
        dynamicAlertPojo.setOperationTypeString("read_more");
        dynamicAlertPojo.setMessageString(finalScopeString);
        DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
    }

}
