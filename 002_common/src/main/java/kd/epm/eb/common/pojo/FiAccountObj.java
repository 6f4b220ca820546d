/*
 * Immutable holder pairing an id and name with the name and number of a creating org, set once
 * through the constructor and read only through getters.
 */
package kd.epm.eb.common.pojo;

public class FiAccountObj {
    private Long id;
    private String name;
    private String createOrgName;
    private String createOrgNumber;

    /**
     * Stores each argument as given; null values are kept, not checked.
     */
    public FiAccountObj(Long id,String name,String createOrgName,String createOrgNumber){
        this.id = id;
        this.name = name;
        this.createOrgName = createOrgName;
        this.createOrgNumber = createOrgNumber;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCreateOrgName() {
        return createOrgName;
    }

    public String getCreateOrgNumber() {
        return createOrgNumber;
    }

}
