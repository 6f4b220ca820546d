/*
 * Export hook for condition variables that records each exported row's id-to-number pair in the
 * shared context's condition map.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.analysereport.pojo.VarExportContext;

public class ConditionExportHandler extends ARptVarExportHandler {

    public ConditionExportHandler(VarExportContext varExportContext) {
        super(varExportContext);
    }


    @Override
    public void selOtherInfo(DynamicObject rowObj, Map<String, Object> rowDataMap) {
        getVarExportContext().getConditionIdNumbMap()
                .put(rowObj.getLong("id"), rowObj.getString("number"));
    }

}
