package kd.epm.eb.common.centralapproval.entity;

import java.io.Serializable;

import kd.epm.eb.common.centralapproval.ApproverRelationEnum;

/**
 * One approver row of an approve plan: its type and, by type, the person, the administrative relation with the
 * reference-person field, or the workflow role.
 */
public class ApproverDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String auditortype;
    private Long person = 0L;
    /** ApproverRelationEnum value */
    private String relation;
    private String referenceperson;
    private Long wfrole = 0L;

    public String getAuditortype() {
        return auditortype;
    }

    public void setAuditortype(String auditortype) {
        this.auditortype = auditortype;
    }

    public Long getPerson() {
        return person;
    }

    public void setPerson(Long person) {
        this.person = person;
    }

    public ApproverRelationEnum getRelation() {
        return ApproverRelationEnum.getEnum(relation);
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getReferenceperson() {
        return referenceperson;
    }

    public void setReferenceperson(String referenceperson) {
        this.referenceperson = referenceperson;
    }

    public Long getWfrole() {
        return wfrole;
    }

    public void setWfrole(Long wfrole) {
        this.wfrole = wfrole;
    }
}
