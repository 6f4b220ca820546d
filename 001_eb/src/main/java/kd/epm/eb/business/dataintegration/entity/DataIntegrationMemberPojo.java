/*
 * Serializable holder for one member reference: an id, a member number, a scope and a dimension
 * number, with no logic beyond accessors.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

public class DataIntegrationMemberPojo implements Serializable {

    /**
     * All four fields start as null when the no-argument constructor is used.
     */
    private Long memberIdLong;

    private String memberNumberString;

    private String scopeString;

    private String dimensionNumberString;


    public DataIntegrationMemberPojo() {
    }

    /**
     * Sets only the member number and scope; the id and dimension number stay null until their
     * setters are called.
     */
    public DataIntegrationMemberPojo(String memberNumberString, String scopeString) {
        this.memberNumberString = memberNumberString;
        this.scopeString = scopeString;
    }

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public void setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

}
