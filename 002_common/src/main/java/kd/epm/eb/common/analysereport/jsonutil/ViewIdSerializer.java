/*
 * Exports a view ID as its code. The first lookup triggers loading of the context's view map.
 */
package kd.epm.eb.common.analysereport.jsonutil;

import kd.epm.eb.common.analysereport.pojo.VarExportContext;

public class ViewIdSerializer extends AbstractVarFieldSerializer<Long> {

    @Override
    protected Object getValFromContext(VarExportContext varExportContext, Long sourceVal, Object currentObj) {
        return varExportContext.getViewIdNumbMap().get(sourceVal);
    }
}
