/*
 * Gathers in one serializable bean what a central approval page displays for the current user: the
 * bill and central bill numbers plus sets of template, entity and account ids, and the plans and
 * central schemes the user approves in. Unlike ApprovePlan, the setters store the argument as
 * given, null included, so a getter can return null after a null was set. Getters return the live
 * sets, so callers adding to them change this object.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a central approval page shows to the current user: bill numbers, templates, entities, accounts, and the plans and central schemes the user approves in.
 */
public class CentralAppShowInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billNo;
    private String centralBillNo;
    /**
     * Only templates keep insertion order through LinkedHashSet; the other sets are HashSets whose
     * iteration order is unspecified.
     */
    private Set<Long> templates = new LinkedHashSet<>(16);
    private Set<Long> entitySet = new HashSet<>(16);
    private Set<Long> accountSet = new HashSet<>(16);
    /**
     * Plans are kept as strings, whereas central schemes are kept as Long ids.
     */
    private Set<String> curPlans = new HashSet<>(16);
    private Set<Long> curCentralScheme = new HashSet<>(16);

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getCentralBillNo() {
        return centralBillNo;
    }

    public void setCentralBillNo(String centralBillNo) {
        this.centralBillNo = centralBillNo;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    public Set<Long> getEntitySet() {
        return entitySet;
    }

    public void setEntitySet(Set<Long> entitySet) {
        this.entitySet = entitySet;
    }

    public Set<Long> getAccountSet() {
        return accountSet;
    }

    public void setAccountSet(Set<Long> accountSet) {
        this.accountSet = accountSet;
    }

    public Set<String> getCurPlans() {
        return curPlans;
    }

    public void setCurPlans(Set<String> curPlans) {
        this.curPlans = curPlans;
    }

    public Set<Long> getCurCentralScheme() {
        return curCentralScheme;
    }

    public void setCurCentralScheme(Set<Long> curCentralScheme) {
        this.curCentralScheme = curCentralScheme;
    }
}
