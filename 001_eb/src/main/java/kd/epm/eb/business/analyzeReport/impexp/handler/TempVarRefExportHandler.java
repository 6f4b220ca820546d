/*
 * Exports variable-selection rows and nests them under the template rows they belong to. For each
 * queried row, selOtherInfo records the template id under a temporary key. After the base
 * handling, handleData strips that key and the raw template field, then groups the rows by
 * template id. It stores each group under varSelData in the matching row of the template list
 * passed to the constructor. Those template rows must already hold their id under
 * TempExportHandler.KEY_ID when handleData runs.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分析报告模板的变量选择（eb_analysevarsel）导出：按所属模板挂到模板行的 varSelData 下
 */
public class TempVarRefExportHandler extends ARptExportHandler {

    public static final String KEY_VAR_SEL = "varSelData";
    /**
     * Helper key that exists only between selOtherInfo and handleData, which removes it before
     * output.
     */
    private static final String KEY_TEMP_ID = "_rpttempid";

    /**
     * Template rows owned by the caller; handleData writes varSelData into them in place.
     */
    private final List<Map<String, Object>> allTempRowData;

    public TempVarRefExportHandler(List<Map<String, Object>> allTempRowData) {
        this.allTempRowData = allTempRowData;
    }

    @Override
    public void selOtherInfo(DynamicObject rowObj, Map<String, Object> rowDataMap) {
        rowDataMap.put(KEY_TEMP_ID, rowObj.getLong("rpttemp.id"));
    }

    @Override
    public void handleData(List<Map<String, Object>> allRowData) {
        super.handleData(allRowData);
        Map<Long, List<Map<String, Object>>> tempRefMap = new HashMap<>(16);
        for (Map<String, Object> row : allRowData) {
            // Both helper keys are removed before the null check, so rows without a template lose
            // them too. Example: rows with template ids 5, 5, 7 give {5: [r1, r2], 7: [r3]}.
            Object tempId = row.remove(KEY_TEMP_ID);
            row.remove("rpttemp");
            if (tempId == null) {
                continue;
            }
            tempRefMap.computeIfAbsent(Long.valueOf(tempId.toString()), k -> new ArrayList<>(8)).add(row);
        }
        for (Map<String, Object> tempRow : allTempRowData) {
            Object id = tempRow.get(TempExportHandler.KEY_ID);
            if (id == null) {
                continue;
            }
            List<Map<String, Object>> refs = tempRefMap.get(Long.valueOf(id.toString()));
            if (refs != null) {
                // A template with no references gets no varSelData key rather than an empty list.
                tempRow.put(KEY_VAR_SEL, refs);
            }
        }
    }
}
