/*
 * Value object that pairs a view id with a member number. Equality and hash code use both fields,
 * so the same number under two views counts as two entries in a set.
 */
package kd.epm.eb.common.rule.relation.pojo;

import java.io.Serializable;
import java.util.Objects;

/**
 * A member used by a template or task scope: its view and number. Equal when both are equal (kept in sets).
 */
public class TemplateTaskMemberDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long viewId;
    private String number;

    public TemplateTaskMemberDto() {
    }

    public TemplateTaskMemberDto(Long viewId, String number) {
        this.viewId = viewId;
        this.number = number;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof rather than class equality, so a subclass instance equals this type when
        // both fields match.
        if (!(o instanceof TemplateTaskMemberDto)) {
            return false;
        }
        TemplateTaskMemberDto that = (TemplateTaskMemberDto) o;
        return Objects.equals(viewId, that.viewId) && Objects.equals(number, that.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(viewId, number);
    }

    @Override
    public String toString() {
        // Prints the view id, an underscore and the number, for example 12_M001. A null view id
        // prints as "null".
        return viewId + "_" + number;
    }
}
