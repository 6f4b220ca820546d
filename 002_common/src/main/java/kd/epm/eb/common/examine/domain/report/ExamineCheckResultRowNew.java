package kd.epm.eb.common.examine.domain.report;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A result row of the newer examine report layout: the members of the row as shown (dimension -> member name), the values and the result (ExamineCheckResultEnum index).
 */
public class ExamineCheckResultRowNew extends AbstractExamineCheckResultRow {

    private static final long serialVersionUID = 1L;

    private String rowKey;
    private Map<String, String> showMembers = new LinkedHashMap<>(16);
    private String annotationRemark;

    public String getRowKey() {
        return rowKey;
    }

    public void setRowKey(String rowKey) {
        this.rowKey = rowKey;
    }

    public Map<String, String> getShowMembers() {
        return showMembers;
    }

    public void setShowMembers(Map<String, String> showMembers) {
        this.showMembers = showMembers;
    }

    public String getAnnotationRemark() {
        return annotationRemark;
    }

    public void setAnnotationRemark(String annotationRemark) {
        this.annotationRemark = annotationRemark;
    }
}
