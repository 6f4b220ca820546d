/*
 * Request holder that pairs a model id with a list of SchemeOrTaskReqeust entries and a flag for
 * whether non-leaf items are included.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

public class ReportCheckRangeRequest {

    private Long model;

    private List<SchemeOrTaskReqeust> reportList;

    /**
     * Defaults to TRUE; only an explicit setter call changes it, and that call can also store
     * null.
     */
    private Boolean includeNotLeaf = Boolean.TRUE;

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public List<SchemeOrTaskReqeust> getReportList() {
        return reportList;
    }

    public void setReportList(List<SchemeOrTaskReqeust> reportList) {
        this.reportList = reportList;
    }

    public Boolean getIncludeNotLeaf() {
        return includeNotLeaf;
    }

    public void setIncludeNotLeaf(Boolean includeNotLeaf) {
        this.includeNotLeaf = includeNotLeaf;
    }
}
