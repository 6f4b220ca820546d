/*
 * Export hook for combination variables. selOtherInfo records each exported row's id and number in
 * the shared context, and handleData then rewrites formulas so references to other combinations
 * use numbers instead of ids. handleData relies on selOtherInfo having run for every referenced
 * row first; an id missing from the map is left as it is.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarExportContext;
import kd.epm.eb.common.utils.StringUtils;

public class CombinationExportHandler extends ARptVarExportHandler {


    public CombinationExportHandler(VarExportContext varExportContext) {
        super(varExportContext);
    }

    @Override
    public Set<String> getIgnoreFields() {
        Set<String> ignoreFields = super.getIgnoreFields();
        ignoreFields.add("formula_show");
        return ignoreFields;
    }


    @Override
    public void selOtherInfo(DynamicObject rowObj, Map<String, Object> rowDataMap) {
        getVarExportContext().getCombinationIdNumbMap()
                .put(rowObj.getLong("id"), rowObj.getString("number"));
    }

    @Override
    public void handleData(List<Map<String, Object>> allRowData) {
        super.handleData(allRowData);

        allRowData.forEach(row -> {
            // Only formula-type rows with a non-empty formula are parsed; other rows pass through
            // unchanged.
            if (DimGroupTypeEnum.FORMULA.getIndex().equals(row.get("dimgrouptype"))) {
                String formula = (String) row.get("formula");
                if (StringUtils.isNotEmpty(formula)) {
                    List<Map<String, String>> nodeList =
                            AnalyseReportUtil.getInstance().parseToFrontNodes(formula);
                    boolean hasChange = false;
                    for (Map<String, String> nodeData : nodeList) {
                        if (!"dimGroup".equals(nodeData.get("type")))
                            continue;
                        // Node ids are parsed as Long, so a non-numeric id on a dimGroup node
                        // throws NumberFormatException.
                        String dimGroupNumber = getVarExportContext().getCombinationIdNumbMap().get(Long.valueOf(nodeData.get("id")));
                        if (dimGroupNumber != null) {
                            nodeData.put("id", dimGroupNumber);
                            hasChange = true;
                        }
                    }
                    // The formula string is rebuilt only when at least one node was replaced, so
                    // unmatched formulas keep their original text.
                    if (hasChange) {
                        row.put("formula",
                                AnalyseReportUtil.getInstance().parseToFormulaString(nodeList, null, null));
                    }
                }
            }
        });
    }
}
