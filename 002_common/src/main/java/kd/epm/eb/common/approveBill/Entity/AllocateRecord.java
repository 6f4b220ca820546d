package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The allocation records of approve types, one detail record per allocation (by template).
 */
public class AllocateRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<AllocateDetailRecord> templateRecords = new ArrayList<>(16);

    public List<AllocateDetailRecord> getTemplateRecords() {
        return templateRecords;
    }

    public void addTemplateRecord(AllocateDetailRecord record) {
        if (record != null) {
            templateRecords.add(record);
        }
    }
}
