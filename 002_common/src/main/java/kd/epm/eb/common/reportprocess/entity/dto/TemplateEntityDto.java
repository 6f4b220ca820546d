/*
 * Holds one template id, entity id and entity range as a value object that can be compared and
 * hashed, so duplicate triples collapse in sets and map keys. The two-argument constructor
 * delegates to the three-argument one with the self-only range.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;
import java.util.Objects;

import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;

/**
 * One template × org-range pair of a report process request.
 */
public class TemplateEntityDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    private Long entityId;
    /** member range code of the entity (RangeEnum value), 10 = self only */
    private Integer entityRange;

    public TemplateEntityDto(Long templateId, Long entityId) {
        this(templateId, entityId, RangeEnum.VALUE_10.getValue());
    }

    public TemplateEntityDto(Long templateId, Long entityId, Integer entityRange) {
        this.templateId = templateId;
        this.entityId = entityId;
        // A null or 0 range becomes the default, so new TemplateEntityDto(1L, 2L, 0) and new
        // TemplateEntityDto(1L, 2L) are equal and share one hash code.
        this.entityRange = entityRange == null || entityRange == 0 ? RangeEnum.VALUE_10.getValue() : entityRange;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Integer getEntityRange() {
        return entityRange;
    }

    public void setEntityRange(Integer entityRange) {
        this.entityRange = entityRange;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison means a subclass instance never equals a plain instance, even
        // when all three fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TemplateEntityDto that = (TemplateEntityDto) o;
        return Objects.equals(templateId, that.templateId) && Objects.equals(entityId, that.entityId)
                && Objects.equals(entityRange, that.entityRange);
    }

    @Override
    public int hashCode() {
        return Objects.hash(templateId, entityId, entityRange);
    }

    @Override
    public String toString() {
        return "TemplateEntityDto{templateId=" + templateId + ", entityId=" + entityId + ", entityRange=" + entityRange + '}';
    }
}
