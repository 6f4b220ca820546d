/*
 * Creates and saves default per-column settings for an apply template snapshot, and deletes them.
 * createDefaultCfg builds one ApplyTemplateColCfgEntity for each h_ column and each FormTypeEnum
 * value. The edit type, aggregation and summary display come from the column's class, and for
 * dimension data columns also from metric and audit-trail members in the model cache. When stored
 * settings already exist, mergeCfg keeps only the columns absent from them. Row-dimension columns
 * are then handled again so their apply-form edit type is either inserted or written onto the
 * stored record. deleteCfg hands removal to ApplyTemplateColCfgService.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ApplyTemplateCfgService {

    /**
     * The only instance field is none; getInstance returns a new object on every call, and only
     * the static logger is shared.
     */
    private ApplyTemplateCfgService() {

    }

    protected static final Log log = LogFactory.getLog(ApplyTemplateCfgService.class);

    public static ApplyTemplateCfgService getInstance() {
        return new ApplyTemplateCfgService();
    }

    /**
     * 创建默认配置信息
     *
     * @param templateId     快照模板id
     * @param templateNumber 快照模板编号
     * @param columnList     模板列配置信息
     * @param modelId        预算模型id
     */
    public void createDefaultCfg(Long templateId, String templateNumber, ColumnList columnList, Long modelId) {
        // Invalid input returns silently without saving anything; modelId is not checked here.
        if (columnList == null || StringUtils.isEmpty(templateNumber) || IDUtils.isEmptyLong(templateId)) {
            return;
        }
        List<ApplyTemplateColCfgEntity> defaultColCfgList = new ArrayList<>(16);
        List<DynamicObject> saveObjs = new ArrayList<>(16);
        List<BaseColumn> baseColumns = new ArrayList<>(columnList.getColumns());
        // Only columns whose keys start with "h_" receive settings; every other column is ignored.
        List<BaseColumn> hBaseColumns = baseColumns.stream().filter(t -> t.getKey().startsWith("h_")).collect(Collectors.toList());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Collects row-dimension column keys while building, for the merge step that follows.
        Set<String> rowDimensionColumnSet = new HashSet<>(16);
        for (BaseColumn baseColumn : hBaseColumns) {
            // One entity per form type, so 3 h_ columns and 2 form types would give 6 records.
            for (FormTypeEnum value : FormTypeEnum.values()) {
                ApplyTemplateColCfgEntity entity = new ApplyTemplateColCfgEntity();
                entity.setApplytemplatenumber(templateNumber);
                entity.setApplytemplateid(templateId);
                entity.setFormtype(value.getCode());
                entity.setColkey(baseColumn.getKey());
                // Dimension, relation-dimension and row-dimension columns start writable; later
                // checks may still downgrade them to read-only or hidden.
                if (baseColumn instanceof DimensionColumn || baseColumn instanceof RelationDimensionColumn || baseColumn instanceof RowDimensionColumn) {
                    entity.setEdittype(ColCfgPropEnum.WRITE.getValue());
                } else {
                    //其他都给只读权限
                    entity.setEdittype(ColCfgPropEnum.READONLY.getValue());
                }
                if (baseColumn instanceof DimensionDataColumn) {
                    List<DataMapDimension> dataMapDimensions = ((DimensionDataColumn) baseColumn).getDataMapDimensions();
                    for (DataMapDimension dataMapDimension : dataMapDimensions) {
                        // Each mapped dimension is checked: Metric drives aggregation, AuditTrail
                        // may lock the apply form, and pull-from-model locks the column for any
                        // dimension.
                        if (SysDimensionEnum.Metric.getNumber().equals(dataMapDimension.getDimNum())) {
                            Long dimensionRememberId = dataMapDimension.getDimensionRememberId();
                            Member metric = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), dimensionRememberId);
                            // The continue also skips the pull-from-model check below for this
                            // dimension.
                            if (metric == null) {
                                continue;
                            }
                            String datatype = metric.getDatatype();
                            boolean hasAgg = metric.hasAgg();
                            // Aggregation is enabled only when the metric aggregates and its data
                            // type is currency, non-monetary or rate. Summary display is added
                            // only for the APPLY form type.
                            if (hasAgg && (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype) ||
                                    MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype) ||
                                    MetricDataTypeEnum.RATE.getIndex().equals(datatype))) {
                                entity.setAggregate(ColCfgPropEnum.AGGREGATE.getValue());
                                if (FormTypeEnum.APPLY == value) {
                                    entity.setSummarydisplay(ColCfgPropEnum.SUMMARYDISPLAY.getValue());
                                }
                            }
                        } else if(SysDimensionEnum.AuditTrail.getNumber().equals(dataMapDimension.getDimNum())) {
                            Long dimensionRememberId = dataMapDimension.getDimensionRememberId();
                            // Unlike the metric lookup, this member is found by member number
                            // rather than by remember id.
                            Member metric = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), dataMapDimension.getMembNum());
                            log.info("dimensionRememberxxxxx"+String.valueOf(dimensionRememberId));
                            if(metric == null) {
                                log.info("dimensionRememberwwwww");
                            } else if (!metric.isLeaf() && FormTypeEnum.APPLY == value) {
                                entity.setEdittype(ColCfgPropEnum.READONLY.getValue());
                            }
                        }
                        boolean ispullfrommodel = baseColumn.getIspullfrommodel();
                        // Pull-from-model overrides any earlier edit type with read-only.
                        if (ispullfrommodel) {
                            entity.setEdittype(ColCfgPropEnum.READONLY.getValue());
                        }
                    }
                } else if (baseColumn instanceof NumberColumn) {
                    int numberType = ((NumberColumn) baseColumn).getNumberType();
                    // Only number type 1 aggregates; other number types keep the defaults.
                    if (numberType == 1) {
                        entity.setAggregate(ColCfgPropEnum.AGGREGATE.getValue());
                        if (FormTypeEnum.APPLY == value) {
                            entity.setSummarydisplay(ColCfgPropEnum.SUMMARYDISPLAY.getValue());
                        }
                    }
                } else if (baseColumn instanceof RowDimensionColumn) {
                    rowDimensionColumnSet.add(baseColumn.getKey());
                    Boolean hide = ((RowDimensionColumn) baseColumn).getHide();
                    // A hidden row-dimension column gets the HIDE edit type in place of the WRITE
                    // set above.
                    if (hide) {
                        entity.setEdittype(ColCfgPropEnum.HIDE.getValue());
                    }
                }

                // The entity list feeds the merge step and the dynamic object list is what gets
                // saved; both grow in step.
                defaultColCfgList.add(entity);
                saveObjs.add(entity.convertToDynamic());
            }
        }
        //合并原有配置
        List<ApplyTemplateColCfgEntity> colCfgListByTemplateId = ApplyTemplateColCfgService.getInstance().getColCfgListByTemplateIdFromDB(templateId);
        if (CollectionUtils.isNotEmpty(colCfgListByTemplateId)) {
            // The defaults are replaced by only those columns whose key matches no stored record,
            // whatever the form type.
            saveObjs = mergeCfg(colCfgListByTemplateId, defaultColCfgList);
            Set<String> mergedColKeys = saveObjs.stream().map(e -> e.getString("colkey")).collect(Collectors.toSet());
            //补充行维度列的申报配置
            for (ApplyTemplateColCfgEntity entity : defaultColCfgList) {
                if (rowDimensionColumnSet.contains(entity.getColkey()) && !mergedColKeys.contains(entity.getColkey()) && entity.getFormtype().equals(FormTypeEnum.APPLY.getCode())) {
                    saveObjs.add(entity.convertToDynamic());
                }
            }
            if (saveObjs != null && saveObjs.size() > 0) {
                //行维度列已有配置时更新数据库中的编辑类型
                List<DynamicObject> updateDynamicObject = saveObjs.stream().filter(e -> rowDimensionColumnSet.contains(e.getString("colkey")) &&
                        FormTypeEnum.APPLY.getCode().equals(e.getString("formtype"))
                ).collect(Collectors.toList());

                Set<String> updateColKey = new HashSet<>(16);
                for (DynamicObject saveObj : updateDynamicObject) {
                    String colkey = saveObj.getString("colkey");
                    updateColKey.add(colkey);
                }
                // Limits the lookup to this template's apply-form records for those column keys.
                QFilter qFilter = new QFilter("applytemplateid", "=", templateId).and("colkey", "in", updateColKey).and("formtype", "=", FormTypeEnum.APPLY.getCode());
                DynamicObject[] load = BusinessDataServiceHelper.load("eb_applytemplate_colcfg", "id,applytemplateid,applytemplatenumber,colkey,formtype,edittype,aggregate,summarydisplay,entryentity.audittrailuse", qFilter.toArray());
                // Copies the edit type of the first matching pending record onto each stored
                // record.
                for (DynamicObject loadDynamicObject : load) {
                    for (DynamicObject saveObj : updateDynamicObject) {
                        if (saveObj.getString("colkey").equals(loadDynamicObject.getString("colkey")) &&
                                FormTypeEnum.APPLY.getCode().equals(saveObj.getString("formtype")) &&
                                FormTypeEnum.APPLY.getCode().equals(loadDynamicObject.getString("formtype")))
                        {
                            loadDynamicObject.set("edittype", saveObj.getString("edittype"));
                            break;
                        }
                    }
                }
                if (load != null && load.length > 0) {
                    Set<String> removeKeys = Arrays.stream(load).map(e -> e.getString("colkey")).collect(Collectors.toSet());
                    //保存时先移除再保存
                    saveObjs.removeIf(e -> removeKeys.contains(e.getString("colkey")) &&
                            FormTypeEnum.APPLY.getCode().equals(e.getString("formtype")));
                    SaveServiceHelper.save(load);
                }
            }
        }
        // With no stored settings this saves every default; otherwise it saves only the merged
        // additions.
        SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 合并配置，返回原有配置中不存在的列的新配置
     */
    private List<DynamicObject> mergeCfg(List<ApplyTemplateColCfgEntity> oldCfg, List<ApplyTemplateColCfgEntity> newCfg) {
        List<DynamicObject> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(oldCfg) || CollectionUtils.isEmpty(newCfg)) {
            return result;
        }
        for (ApplyTemplateColCfgEntity entity : newCfg) {
            boolean flag = false;
            for (ApplyTemplateColCfgEntity applyTemplateColCfgEntity : oldCfg) {
                if (StringUtils.equals(entity.getColkey(), applyTemplateColCfgEntity.getColkey())) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                continue;
            }
            result.add(entity.convertToDynamic());
        }
        return result;
    }

    /**
     * 删除配置信息
     *
     * @param templateId 快照模板id
     */
    public void deleteCfg(Long templateId) {
        // An empty id returns without deleting anything.
        if (IDUtils.isEmptyLong(templateId)) {
            return;
        }
        ApplyTemplateColCfgService.getInstance().delete(templateId);
    }

}
