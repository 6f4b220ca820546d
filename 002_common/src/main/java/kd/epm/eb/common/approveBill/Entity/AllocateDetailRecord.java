/*
 * Plain serializable holder for one allocation record. The template list starts empty and can be
 * changed; getTemplates hands out that same list, and setTemplates swaps in the caller's list
 * object, which may be null.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.pojo.TemplateEntryPojo;

/**
 * One allocation record of an approve type: its id, name and data version, and the templates allocated in it.
 */
public class AllocateDetailRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private long recordId;
    private String recordName;
    private long recordVersion;
    /**
     * Capacity 16 only sizes the backing array; the list itself starts empty.
     */
    private List<TemplateEntryPojo> templates = new ArrayList<>(16);

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public long getRecordVersion() {
        return recordVersion;
    }

    public void setRecordVersion(long recordVersion) {
        this.recordVersion = recordVersion;
    }

    public List<TemplateEntryPojo> getTemplates() {
        return templates;
    }

    public void setTemplates(List<TemplateEntryPojo> templates) {
        this.templates = templates;
    }
}
