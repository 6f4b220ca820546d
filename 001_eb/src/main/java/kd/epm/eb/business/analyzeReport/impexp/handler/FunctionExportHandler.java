/*
 * Exports function variables. It adds three fields to the parent's ignore list, and after the
 * parent has handled the rows it rewrites each row's step-data tag. The page dimension members and
 * member-variable values are cleared from that tag before it is written back.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.analysereport.pojo.VarExportContext;
import kd.epm.eb.common.analysereport.pojo.functions.OrderFunction;
import kd.epm.eb.common.utils.StringUtils;

public class FunctionExportHandler extends ARptVarExportHandler {

    public FunctionExportHandler(VarExportContext varExportContext) {
        super(varExportContext);
    }

    public Set<String> getIgnoreFields() {
        Set<String> ignoreFields = super.getIgnoreFields();
        ignoreFields.add("allstepdata");
        ignoreFields.add("showfields");
        ignoreFields.add("specification");

        return ignoreFields;
    }

    public void handleData(List<Map<String, Object>> allRowData) {
        super.handleData(allRowData);

        for(Map<String, Object> rowData : allRowData){
            // Rows with no step data are left as the parent produced them.
            String allStepData = (String)rowData.get("allstepdata_tag");
            if (StringUtils.isEmpty(allStepData))
                continue;

            OrderFunction function = new OrderFunction();
            function.setStepData(allStepData);
            // Both layout collections are cleared before re-serializing, so the exported step data
            // keeps the steps but not these layout values.
            function.getShowLayout().getPageDimMembers().clear();
            function.getShowLayout().getMemberVarValMap().clear();
            rowData.put("allstepdata_tag", function.getStepDataStr());
        }
    }
}
