/*
 * Static helper service for a template's dimension settings, used through one shared instance. It
 * fills dimension configs and data-map dimensions with default members, and adds a
 * hidden-dimension config for each dimension newly found in a data set. It also builds the fixed
 * main-form columns: one row-dimension column per row dimension, then one dimension-data column
 * whose data map takes each column dimension's default member. Column keys come from
 * getNextColumnKey, which records each generated key in the caller's existKeys set, so passing the
 * same set across calls keeps keys distinct. It can also check for and delete a template's saved
 * table, dimension and column settings, and copy a main row column's member range into the
 * matching business-plan row columns.
 */
package kd.epm.eb.business.applytemplate.config.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.applyTemplate.helper.TableHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.ShowOptionEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.ApplyTemplateConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模板设置-维度配置-静态服务
 *
 */
public class ApplyTemplateDimAreaCfgService implements ApplyTemplateConstant {

    /**
     * Created eagerly; the class declares no other fields, so callers share it without shared
     * state.
     */
    private static final ApplyTemplateDimAreaCfgService instance = new ApplyTemplateDimAreaCfgService();

    public static ApplyTemplateDimAreaCfgService getInstance() {
        return instance;
    }


    /**
     * Drops the first and last character of the whole text, splits on commas, then drops the first
     * and last character of each piece. For example ["a","b"] becomes a and b. Each piece must be
     * at least two characters long, or substring throws.
     */
    public String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    /**
     * 手工设置默认成员
     */
    public void setDefaultMember(Object object, Dimension dimension) {
        // The member is chosen by a fixed member number for each listed dimension number, and by
        // the dimension's none member for a non-preset dimension. A preset dimension not listed
        // here leaves member null, and so does a number the dimension lacks; in that case the
        // object is left unchanged.
        Member member = null;
        String dimNumber = dimension.getNumber();
        if ("Currency".equals(dimNumber)) {//币别
            member = dimension.getMember("CNY");
        } else if ("ChangeType".equals(dimNumber)) {//变动方式
            member = dimension.getMember("CurrentPeriod");
        } else if ("Version".equals(dimNumber)) {//版本
            member = dimension.getMember("VNone");
        } else if ("AuditTrail".equals(dimNumber)) {//处理过程
            member = dimension.getMember("EntityInput");
        } else if ("DataType".equals(dimNumber)) {//数据类型
            member = dimension.getMember("Budget");
        } else if ("Metric".equals(dimNumber)) {//度量维
            member = dimension.getMember("Money");
        } else if ("Year".equals(dimNumber)) {//年
            member = dimension.getMember("AllYear");
        } else if ("InternalCompany".equals(dimNumber)) {//内部公司
            member = dimension.getMember("ICNone");
        } else if (SysDimensionEnum.Scenario.getNumber().equals(dimNumber)) {//情景维
            member = dimension.getMember("NoScenario");
        } else if (!dimension.isPreset()) {
            member = dimension.getMember(dimension.getNoneNumber());
        }


        // Only TempDimConfig and DataMapDimension are filled; an object of any other type is
        // ignored. A DataMapDimension is also marked as not a variable, so it maps to this fixed
        // member.
        if (member != null) {
            if (object instanceof TempDimConfig) {
                TempDimConfig dimConfig = (TempDimConfig) object;
                dimConfig.setMemberId(member.getId().toString());
                dimConfig.setMemberNumber(member.getNumber());
                dimConfig.setName(member.getName());
            } else if (object instanceof DataMapDimension) {
                DataMapDimension dataMapDimension = (DataMapDimension) object;
                dataMapDimension.setDimensionRememberId(member.getId());
                dataMapDimension.setMembNum(member.getNumber());
                dataMapDimension.setVar(false);
            }
        }
    }

    /**
     * 维度方案重复加载数据集时，需要先找到新维度集合中存在且已经配置好的维度，同时找到新增维度。
     * 对新增维度，创建默认的维度配置信息加入到隐藏维度
     */
    public void checkAndSetNewDims(List<Dimension> curDataSetDims, DimFlexInfo dimFlexInfo) {
        // Dimensions not yet in the flex info become hidden-dimension configs set to the none
        // member. Dimensions already configured only have their dimension name and member name
        // refreshed.
        for (Dimension dimension : curDataSetDims) {
            Set<String> allDims = dimFlexInfo.getAllDims();
            String dimNumber = dimension.getNumber();
            if (!allDims.contains(dimNumber)) {//对新加入的维度，创建默认的维度配置信息加入到隐藏维度
                TempDimConfig dimConfig = new TempDimConfig();
                dimConfig.setDimensionNumber(dimNumber);
                dimConfig.setDimensionId(dimension.getId().toString());
                dimConfig.setFlag(dimension.getName());

                //维度值赋默认值
                Member member = dimension.getMember(dimension.getNoneNumber());
                // This relies on the dimension having its none member; if getMember returns null,
                // this line throws NullPointerException.
                dimConfig.setMemberId(member.getId().toString());
                dimConfig.setMemberNumber(member.getNumber());
                dimConfig.setName(member.getName());

                // The key is read before addDimConfig. For example, with two hidden dimensions
                // already present, the new key is hid3.
                dimConfig.setKey("hid" + (dimFlexInfo.getHideDims().size() + 1));
                dimConfig.setPanel(TempDimConfigType.HIDEDIM.getValue());//隐藏维
                dimConfig.setSign(dimension.getMemberModel());
                dimConfig.setVar(false);

                dimFlexInfo.addDimConfig(dimConfig);

            } else {
                TempDimConfig dimConfig = dimFlexInfo.getDimConfig(dimNumber);
                dimConfig.setFlag(dimension.getName());//维度名称
                // The stored member id string is turned into a long for lookup. If that member is
                // no longer in the dimension, the old member name is kept.
                Member member = dimension.getMember(IDUtils.toLong(dimConfig.getMemberId()));
                if (member != null) {
                    dimConfig.setName(member.getName());//维度值名称
                }
            }
        }
    }

    /**
     * Returns null for any other column type, such as RowDimensionColumn.
     */
    public List<DataMapDimension> getColumnDataMapDimensions(BaseColumn column) {
        List<DataMapDimension> dataMapDimensions = null;
        if (column instanceof MeasureColumn) {
            MeasureColumn measureColumn = (MeasureColumn) column;
            dataMapDimensions = measureColumn.getDataMapDimensions();
        } else if (column instanceof CalculateColumn) {
            CalculateColumn calculateColumn = (CalculateColumn) column;
            dataMapDimensions = calculateColumn.getDataMapDimensions();
        } else if (column instanceof RelationValueColumn) {
            RelationValueColumn relationValueColumn = (RelationValueColumn) column;
            dataMapDimensions = relationValueColumn.getDataMapDimensions();
        } else if (column instanceof DimensionDataColumn) {
            DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
            dataMapDimensions = dimensionDataColumn.getDataMapDimensions();
        }
        return dataMapDimensions;
    }

    //返回是否显示"数据维度映射"列
    public boolean isShowDataDimensionMappingColumn(BaseColumn baseColumn) {
        // Checks the same four column types that getColumnDataMapDimensions reads mappings from.
        return baseColumn instanceof MeasureColumn || baseColumn instanceof CalculateColumn
                || baseColumn instanceof RelationValueColumn || baseColumn instanceof DimensionDataColumn;
    }

    public boolean auditTrailIsNoLeaf(IModelCacheHelper modelCacheHelper,List<DataMapDimension> dataMapDimensions){

        if(CollectionUtils.isEmpty(dataMapDimensions)){
            return false;
        }
        // Only the first AuditTrail mapping is checked. The result is true only when its member is
        // found in the model cache and has children.
        Optional<DataMapDimension> first = dataMapDimensions.stream().filter(e -> "AuditTrail".equals(e.getDimNum())).findFirst();
        if (first.isPresent()) {
            Member member = modelCacheHelper.getMember("AuditTrail",
                    Long.valueOf(first.get().getDimensionRememberId()));
            return member != null && !member.isLeaf();
        }
        return false;

    }

    public String getSuffixNum(String source) {
        // Removes every non-digit character, so digits from anywhere in the string are joined. For
        // example, "col12a3" gives "123", and a string with no digits gives "".
        String regEx = "[^0-9]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(source);
        return m.replaceAll("").trim();
    }

    /**
     * 内置固定的主界面列配置（即行维度列 + 维度数据列）
     *
     * @param existKeys   已存在的列key，用于生成新列key
     */
    public List<BaseColumn> getDefaultMainFormColumns(IModelCacheHelper cacheHelper, Long dateSetId, DimFlexInfo dimFlexInfo,
                                                      String category, Set<String> existKeys) {
        // Row-dimension columns come first and the dimension-data column last. Sorts are numbered
        // from 1 in that order, so two row dimensions give sorts 1, 2 and 3. This replaces the
        // sort of 0 that getPresetDimensionDataColumn set.
        List<BaseColumn> columns = new ArrayList<>(10);

        List<RowDimensionColumn> defaultRowDimColumns = getDefaultRowDimColumns(cacheHelper, dateSetId,dimFlexInfo.getRowDims(), category, existKeys);
        DimensionDataColumn dimensionDataColumn = getPresetDimensionDataColumn(cacheHelper, dimFlexInfo.getColDimConfig(), category, existKeys);
        columns.addAll(defaultRowDimColumns);
        columns.add(dimensionDataColumn);
        //赋sort值
        for (int i = 0; i < columns.size(); i++) {
            columns.get(i).setSort(i + 1);
        }
        return columns;
    }

    //默认行维度列
    public List<RowDimensionColumn> getDefaultRowDimColumns(IModelCacheHelper modelCacheHelper, Long dataSetId, Set<String> dimNumbers,
                                                            String columnCategory, Set<String> existKeys) {
        List<RowDimensionColumn> columns = new ArrayList<>(16);
        // Columns follow the order of the list returned by getDimensionList, not the order of the
        // set. Dimension numbers the cache cannot resolve produce no column.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dimNumbers.toArray(new String[0]));
        for (Dimension dimension : dimensionList) {
            RowDimensionColumn column = new RowDimensionColumn();
            // Each call adds the new key to existKeys, so keys stay unique within one build.
            String nextColumnKey = getNextColumnKey(existKeys, columnCategory);

            column.setKey(nextColumnKey);
            column.setTitle(dimension.getName());
            column.setCategory(columnCategory);
            // Row columns are required, shown on the main form, display member names, and start
            // with empty member ranges and no relation schemas.
            column.setIsmustinput(true);
            column.setIsdoubletitle(false);

            //保存所在业务模型
            column.setBussinessModelId(dataSetId);
            //保存所在维度
            column.setDimensionId(dimension.getId());
            //所在维度对应的模型
            column.setBaseEntityId(dimension.getMemberModel());
            //维度
            column.setDimNumber(dimension.getNumber());
            //维度成员范围
            column.setDimensionMemberRanges(new ArrayList<>());
            //是否启用维度成员间的父子层级关系
            column.setEnableDimensionRelation(false);
            //主界面设为不隐藏
            column.setHide(false);
            //维度关系集合
            column.setDimensionRelationSchemas(new ArrayList<>(16));
            //展示选项
            column.setShowOptionEnum(ShowOptionEnum.Name);

            columns.add(column);
        }
        return columns;
    }

    public RowDimensionColumn getDefaultRowDimColumn(IModelCacheHelper modelCacheHelper, Long dataSetId, String dimNumber,
                                                     String columnCategory, Set<String> existKeys) {
        // get(0) throws if the cache returns no dimension for dimNumber.
        return getDefaultRowDimColumns(modelCacheHelper, dataSetId, Sets.newHashSet(dimNumber), columnCategory, existKeys).get(0);
    }

    /**
     * 预置维度数据列
     */
    public DimensionDataColumn getPresetDimensionDataColumn(IModelCacheHelper cacheHelper, Map<String, TempDimConfig> colDimConfig,
                                                            String columnCategory, Set<String> existKeys) {
        DimensionDataColumn column = new DimensionDataColumn();
        column.setKey(getNextColumnKey(existKeys, columnCategory));
        // Sort 0 is a placeholder; getDefaultMainFormColumns renumbers every column afterwards.
        column.setSort(0);
        column.setTitle(ResManager.loadKDString("默认维度数据列",
                "ApplyTemplateDimAreaCfgService_01", "epm-eb-business", new Object[0]));
        column.setCategory(columnCategory);
        column.setFormula("");
        column.setFieldtype(FieldTypeEnum.NumberField);
        //维度值映射，取各维度默认成员
        column.setDataMapDimensions(getDefaultDimDataColDataMap(cacheHelper, colDimConfig));
        return column;
    }

    //获取默认维度数据列的维度值映射，取各维度默认成员
    private List<DataMapDimension> getDefaultDimDataColDataMap(IModelCacheHelper cacheHelper, Map<String, TempDimConfig> colDimConfig) {
        // Returns null rather than an empty list, so the data-dimension column's mapping is null
        // when there are no column dimensions.
        if (colDimConfig == null || colDimConfig.isEmpty()) {
            return null;
        }
        List<DataMapDimension> dataMapDimensions = new ArrayList<>(colDimConfig.size());
        for (Map.Entry<String, TempDimConfig> entry : colDimConfig.entrySet()) {
            TempDimConfig dimConfig = entry.getValue();
            String dimensionNumber = dimConfig.getDimensionNumber();
            Dimension dimension = cacheHelper.getDimension(dimensionNumber);
            // Dimensions missing from the cache are skipped. A mapping for a preset dimension that
            // setDefaultMember does not list keeps no member.
            if (dimension != null) {
                DataMapDimension dataMapDimension = new DataMapDimension();
                dataMapDimension.setDimensionId(dimension.getId());
                dataMapDimension.setDimNum(dimensionNumber);
                //这里要设置具体成员
                setDefaultMember(dataMapDimension, dimension);
                dataMapDimensions.add(dataMapDimension);
            }
        }
        return dataMapDimensions;
    }

    public String getNextColumnKey(Set<String> existKeys, String columnCategory) {
        String columnKey;
        // Keys have the form category + "_" + a lowercase short uuid. Set.add returns false for a
        // key already present, so the loop retries until it gets a new key. existKeys must be
        // mutable because it is changed in place.
        do {
            columnKey = columnCategory + "_" + Uuid8.generateShortUuid().toLowerCase();
        } while (!existKeys.add(columnKey));
        return columnKey;
    }

    public boolean checkExistBasicSettingData(Long templateId) {
        // An empty id returns false without running any query. Otherwise the result is true when
        // any of the three settings tables has a row for the template.
        if (IDUtils.isEmptyLong(templateId)) {
            return false;
        }
        QFilter[] qFilters = {new QFilter("applytemplateid", "=", templateId)};

        boolean tableCfgExists = QueryServiceHelper.exists("eb_applytemplate_tablecfg", qFilters);
        boolean dimCfgExists = QueryServiceHelper.exists("eb_applytemplate_dimcfg", qFilters);
        boolean colCfgExists = QueryServiceHelper.exists("eb_applytemplate_colcfg", qFilters);
        return tableCfgExists || dimCfgExists || colCfgExists;
    }

    public void deleteBasicSettingData(Long templateId) {
        if (IDUtils.isEmptyLong(templateId)) {
            return;
        }
        QFilter[] qFilters = {new QFilter("applytemplateid", "=", templateId)};

        // Dimension and column configs are deleted first. Next, the table name is read and the
        // business table is dropped. The table-config row is deleted last, because the name cannot
        // be found once that row is gone.
        DeleteServiceHelper.delete("eb_applytemplate_dimcfg", qFilters);

        DeleteServiceHelper.delete("eb_applytemplate_colcfg", qFilters);

        DynamicObject tableCfg = QueryServiceHelper.queryOne("eb_applytemplate_tablecfg", "tablename",
                new QFilter[]{new QFilter("applytemplateid", "=", templateId)});
        // With no table-config row, no table is dropped and there is nothing left to delete.
        if (tableCfg != null) {
            String tableName = tableCfg.getString("tablename");
            TableHelper.dropTable(tableName);//删除业务表

            DeleteServiceHelper.delete("eb_applytemplate_tablecfg", qFilters);
        }
    }


    //修改主界面行维度值范围后，同步修改业务计划行维度值范围
    public void synModifyBizRowDimColumnMemberRange(Collection<BaseColumn> allColumns,
                                                    RowDimensionColumn mainRowDimensionColumn, List<BizTableConfig> bizTableConfigList) {
        // For each business table config whose row dimensions include the changed dimension, the
        // member ranges, the relation flag and the relation schemas are taken from the main row
        // column and passed to that tab's row column.
        for (BizTableConfig bizTableConfig : bizTableConfigList) {
            String tabKey = bizTableConfig.getTabKey();

            Set<String> rowDims = bizTableConfig.getDimFlexInfo().getRowDims();
            String dimNumber = mainRowDimensionColumn.getDimNumber();
            if (rowDims.contains(dimNumber)) {//改变的是行维度
                // The column is matched by business-plan tab key and dimension number. Only the
                // first match is updated.
                Optional<BaseColumn> first = allColumns.stream().filter(e -> tabKey.equals(e.getBizPlanTabKey()) && e instanceof RowDimensionColumn
                        && ((RowDimensionColumn) e).getDimNumber().equals(dimNumber)).findFirst();
                if (first.isPresent()) {
                    RowDimensionColumn bizRowDimColumn = (RowDimensionColumn) first.get();
                    bizRowDimColumn.setDimensionMemberRanges(mainRowDimensionColumn.getDimensionMemberRanges());
                    bizRowDimColumn.setEnableDimensionRelation(mainRowDimensionColumn.getEnableDimensionRelation());
                    bizRowDimColumn.setDimensionRelationSchemas(mainRowDimensionColumn.getDimensionRelationSchemas());
                }
            }
        }
    }
}
