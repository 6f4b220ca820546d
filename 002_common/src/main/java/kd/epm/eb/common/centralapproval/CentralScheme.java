/*
 * Holds one central scheme as a serializable bean, filled either field by field after the
 * no-argument constructor or all at once through the eleven-argument constructor. It carries the
 * covered account and entity id sets, the central entity, the collect entity, the approver ids, a
 * status and the last modifier and modify date. No field has a default, so every reference, the
 * sets included, stays null until set, and callers must allow for null. Sets and the Date are kept
 * as given, not copied.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * A central (归集) scheme (eb_centralscheme): accounts and entities it covers, the central entity, the collect entity and its approvers.
 */
public class CentralScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    /**
     * Boxed Boolean has three states, true, false and null when never set; unboxing a null status
     * in a condition throws NullPointerException.
     */
    private Boolean status;
    private Long modifier;
    /**
     * Stored by reference, so changing the caller's Date object afterwards also changes the value
     * this scheme reports.
     */
    private Date modifyDate;
    private Set<Long> accounts;
    private Set<Long> entities;
    private Long centralEntity;
    private Long collectEntity;
    private Set<Long> approvers;

    /**
     * Leaves every field null; the setters fill it in.
     */
    public CentralScheme() {
    }

    /**
     * Arguments are assigned in field order; accounts and entities, and centralEntity and
     * collectEntity, share a type, so swapping either pair compiles but stores the wrong data.
     */
    public CentralScheme(Long id, String name, String number, Boolean status, Long modifier, Date modifyDate, Set<Long> accounts, Set<Long> entities, Long centralEntity, Long collectEntity, Set<Long> approvers) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.status = status;
        this.modifier = modifier;
        this.modifyDate = modifyDate;
        this.accounts = accounts;
        this.entities = entities;
        this.centralEntity = centralEntity;
        this.collectEntity = collectEntity;
        this.approvers = approvers;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Set<Long> getAccounts() {
        return accounts;
    }

    public void setAccounts(Set<Long> accounts) {
        this.accounts = accounts;
    }

    public Set<Long> getEntities() {
        return entities;
    }

    public void setEntities(Set<Long> entities) {
        this.entities = entities;
    }

    public Long getCentralEntity() {
        return centralEntity;
    }

    public void setCentralEntity(Long centralEntity) {
        this.centralEntity = centralEntity;
    }

    public Long getCollectEntity() {
        return collectEntity;
    }

    public void setCollectEntity(Long collectEntity) {
        this.collectEntity = collectEntity;
    }

    public Set<Long> getApprovers() {
        return approvers;
    }

    public void setApprovers(Set<Long> approvers) {
        this.approvers = approvers;
    }
}
