/*
 * Holds one report variable as a serializable bean: id, number, name, the number of its dimension
 * and its group type as a string. Fields start null; the five-argument constructor sets all of
 * them in declaration order.
 */
package kd.epm.eb.common.dao.variable;

import java.io.Serializable;

/**
 * 报表变量（eb_periodvariable）
 */
public class VariableDto implements Serializable {

    /**
     * Explicit serialization id; changing it breaks reading of variables serialized earlier,
     * including those inside a serialized VariableCacheContext map.
     */
    private static final long serialVersionUID = 7013215648130901775L;

    private Long id;
    private String number;
    private String name;
    private String dimNumber;
    private String groupType;

    public VariableDto() {
    }

    public VariableDto(Long id, String number, String name, String dimNumber, String groupType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dimNumber = dimNumber;
        this.groupType = groupType;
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

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }
}
