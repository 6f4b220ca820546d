/*
 * Exports a show field whose meaning depends on its owning FieldLayout. A DIMGROUP layout looks up
 * the combination map, and a CONDITION layout looks up the condition map. Anything else returns
 * null, so the original string is kept.
 */
package kd.epm.eb.common.analysereport.jsonutil;

import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarExportContext;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FieldLayout;

public class ShowFieldSerializer extends AbstractVarFieldSerializer<String> {

    @Override
    protected Object getValFromContext(VarExportContext varExportContext, String sourceVal, Object currentObj) {
        Object object = null;
        if (currentObj instanceof FieldLayout) {
            String fieldType = ((FieldLayout) currentObj).getFieldType();
            if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldType)) {
                // For these two field types the text must parse as a long. Long.valueOf throws
                // NumberFormatException otherwise.
                object = varExportContext.getCombinationIdNumbMap().get(Long.valueOf(sourceVal));
            } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldType)) {
                object = varExportContext.getConditionIdNumbMap().get(Long.valueOf(sourceVal));
            }
        }
        return object;
    }
}
