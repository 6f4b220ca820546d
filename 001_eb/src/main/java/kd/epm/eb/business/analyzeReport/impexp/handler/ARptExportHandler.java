/*
 * Supplies default export hooks. The ignored set lists bookkeeping and model columns, the per-row
 * and whole-list hooks do nothing, and the model id is 0.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ARptExportHandler {

    public Set<String> getIgnoreFields() {
        Set<String> fields = new HashSet<>(1);
        fields.add("modifier");
        fields.add("modifydate");
        fields.add("creater");
        fields.add("createdate");
        fields.add("bizmodel");
        fields.add("model");
        return fields;
    }

    public void selOtherInfo(DynamicObject rowObj, Map<String, Object> rowDataMap) {
    }

    public void handleData(List<Map<String, Object>> allRowData) {
    }

    public Long getModelId() {
        return 0L;
    }
}
