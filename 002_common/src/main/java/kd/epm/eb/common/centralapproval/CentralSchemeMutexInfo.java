/*
 * Reports one central scheme that overlaps another: its id, number and name plus the account and
 * entity ids both schemes share, as a serializable bean with no checks.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.Set;

/**
 * A central scheme that overlaps another one: its id, number, name and the accounts and entities both share.
 */
public class CentralSchemeMutexInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Only the shared ids belong here, not the scheme's full account and entity ranges, which
     * CentralScheme carries.
     */
    private Set<Long> mutexAccounts;
    private Set<Long> mutexEntities;

    public CentralSchemeMutexInfo() {
    }

    /**
     * Stores both sets as given without copying them; the no-argument form leaves every field
     * null.
     */
    public CentralSchemeMutexInfo(Long id, String number, String name, Set<Long> mutexAccounts, Set<Long> mutexEntities) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.mutexAccounts = mutexAccounts;
        this.mutexEntities = mutexEntities;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<Long> getMutexAccounts() {
        return mutexAccounts;
    }

    public void setMutexAccounts(Set<Long> mutexAccounts) {
        this.mutexAccounts = mutexAccounts;
    }

    public Set<Long> getMutexEntities() {
        return mutexEntities;
    }

    public void setMutexEntities(Set<Long> mutexEntities) {
        this.mutexEntities = mutexEntities;
    }
}
