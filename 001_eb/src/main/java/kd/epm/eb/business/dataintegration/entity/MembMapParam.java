/*
 * Parameters for mapping one member: a source field and value, a reference field and value, and
 * flags for a special period and for empty-value filtering. Each of the three constructors fills a
 * different subset. The two flags have no setters, so they are fixed at construction, and any flag
 * not passed stays false.
 */
package kd.epm.eb.business.dataintegration.entity;

public class MembMapParam {

    private String sourceField;

    private String sourceVal;

    private String refField;

    private String refVal;

    /**
     * 是否是特殊期间
     */
    private boolean specialPeriod;

    /**
     * 是否做空值过滤
     */
    private boolean emptyFilter;

    /**
     *
     * @param sourceField 取数字段
     * @param emptyFilter 是否做空值过滤
     */
    public MembMapParam(String sourceField, boolean emptyFilter) {
        // Only the source field and the empty-filter flag are set. sourceVal, refField and refVal
        // stay null, and specialPeriod stays false.
        this.sourceField = sourceField;
        this.emptyFilter = emptyFilter;
    }

    /**
     * Sets every field except emptyFilter, which stays false.
     */
    public MembMapParam(String sourceField, String sourceVal, String refField, String refVal, boolean specialPeriod) {
        this.sourceField = sourceField;
        this.sourceVal = sourceVal;
        this.refField = refField;
        this.refVal = refVal;
        this.specialPeriod = specialPeriod;
    }

    /**
     * Equivalent to the five-argument form with specialPeriod false; emptyFilter also stays false.
     */
    public MembMapParam(String sourceField, String sourceVal, String refField, String refVal) {
        this.sourceField = sourceField;
        this.sourceVal = sourceVal;
        this.refField = refField;
        this.refVal = refVal;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getSourceVal() {
        return sourceVal;
    }

    public void setSourceVal(String sourceVal) {
        this.sourceVal = sourceVal;
    }

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    public String getRefVal() {
        return refVal;
    }

    public void setRefVal(String refVal) {
        this.refVal = refVal;
    }

    public boolean isSpecialPeriod() {
        return specialPeriod;
    }

    public boolean isEmptyFilter() {
        return emptyFilter;
    }
}
