package kd.epm.eb.common.examine.domain.report;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One checked cell combination of an examine (勾稽) result: its members, both sides, the compare symbol, the difference and the result (ExamineCheckResultEnum index).
 */
public class ExamineCheckResultRow extends AbstractExamineCheckResultRow {

    private static final long serialVersionUID = 1L;

    private Map<String, String> dimMembers = new LinkedHashMap<>(16);

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, String> dimMembers) {
        this.dimMembers = dimMembers;
    }
}
