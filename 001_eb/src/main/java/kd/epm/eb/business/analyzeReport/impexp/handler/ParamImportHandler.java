/*
 * Imports parameter variables into the target business model, allowing at most one parameter per
 * dimension except the budget period dimension. Each row is checked for number and name, for
 * repeats, and for an existing dimension. The row then either replaces an existing parameter on
 * the same dimension or is added as new while its dimension is still free. Failures are logged per
 * row.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class ParamImportHandler extends ARptVarImportHandler {

    // 选择数据并校验
    @Override
    protected void selectData(List<Map<String, Object>> allRowData) {
        BillColGroup colConfig = getColConfig();
        //导入目标业务模型中已存在以及带导入的参数体系
        Map<String, DynamicObject> existParamInfo = getRefValObjs(getVariableTypeEnum(), null);
        //导入目标业务模型中已存在的所有带导入参数维度
        Set<String> existDims = existParamInfo.values().stream()
                .map(obj -> obj.getString("dimension.number")).collect(Collectors.toSet());
        //时间维不限制导入
        existDims.remove(SysDimensionEnum.BudgetPeriod.getNumber());
        //业务模型下维度
        Map<String, Dimension> dimensionMap = getModelCacheHelper().getDimensionListByBusModel(getBizModelId())
                .stream().collect(Collectors.toMap(BaseCache::getNumber, d -> d));
        DynamicObject existObj;
        for (Map<String, Object> rowData : allRowData) {
            String number = (String) rowData.get("number");
            String name = (String) rowData.get("name");
            existObj = existParamInfo.get(number);
            if (checkNumberAndName(name, number)) continue;

            if (checkRepObj(existObj, number, name)) continue;

            //维度是否存在
            String dimNumber = (String) rowData.get("dimension");
            Dimension dimension = dimensionMap.get(dimNumber);
            if (dimension == null) {
                this.addRowErrorLog(number, name, ResManager.loadResFormat("目标业务模型不存在参数所属维度%1", "ParamImportHandler_1", "epm-eb-business", dimNumber));
                continue;
            } else {
                rowData.put("dimension", dimension.getId()); //维度存在则使用目标系统的id
            }
            // Replacing is allowed only within the same dimension; an existing parameter on
            // another dimension is reported as already present. With replace off, an existing row
            // matches neither branch and is neither saved nor logged here.
            if (existObj != null && isReplace()) {
                String oldDimNumber = existObj.getString("dimension.number");
                if (oldDimNumber != null && oldDimNumber.equals(dimNumber)) {
                    this.selObj2Save(colConfig, rowData, existObj, null);
                } else {
                    this.addRowErrorLog(number, name, ResManager.loadKDString("目标业务模型已存在此体系参数", "ParamImportHandler_2", "epm-eb-business"));
                }
            } else if (existObj == null) {
                // add returns false when the dimension already has a parameter in the target or
                // from an earlier accepted row, so a second new parameter for one dimension is
                // rejected. The budget period passes regardless.
                if (existDims.add(dimNumber) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    this.selObj2Save(colConfig, rowData, null, null);
                } else {
                    this.addRowErrorLog(number, name, ResManager.loadKDString("目标业务模型已存在此体系参数", "ParamImportHandler_2", "epm-eb-business"));
                }
            }
        }
    }

}
