/*
 * Export hook that takes its model and business-model ids from a shared export context instead of
 * the base default of 0. It also exposes that context so subclasses can record per-row data in it.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import kd.epm.eb.common.analysereport.pojo.VarExportContext;

public class ARptVarExportHandler extends ARptExportHandler {

    private final VarExportContext varExportContext;

    public ARptVarExportHandler(VarExportContext varExportContext) {
        this.varExportContext = varExportContext;
    }


    @Override
    public Long getModelId() {
        return varExportContext.getModelId();
    }

    public Long getBizModelId() {
        return varExportContext.getBizModelId();
    }

    public VarExportContext getVarExportContext() {
        return varExportContext;
    }
}
