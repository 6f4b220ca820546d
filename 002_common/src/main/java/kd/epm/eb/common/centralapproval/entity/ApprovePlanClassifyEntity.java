/*
 * Holds an approve plan's classification base data as id, number and name, all starting null;
 * ApprovePlan keeps it beside the preset CenClassifyTypeEnum.
 */
package kd.epm.eb.common.centralapproval.entity;

import java.io.Serializable;

/**
 * The classification (base data) of an approve plan.
 */
public class ApprovePlanClassifyEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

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
}
