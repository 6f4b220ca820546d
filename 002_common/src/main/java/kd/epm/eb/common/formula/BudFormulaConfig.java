/*
 * Serializable result of parsing a budget-table formula, holding the model, the dataset and a
 * dimension-number-to-member map that addDimMember fills one entry at a time.
 */
package kd.epm.eb.common.formula;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * A parsed budget-table (VBud) formula: the model, the dataset and the member referenced for each dimension
 * (dimension number -> member).
 */
public class BudFormulaConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private BasedataPojo model;
    private BasedataPojo dataset;
    private Map<String, BasedataPojo> dimMembers = new HashMap<>(16);

    public BasedataPojo getModel() {
        return model;
    }

    public void setModel(BasedataPojo model) {
        this.model = model;
    }

    public BasedataPojo getDataset() {
        return dataset;
    }

    public void setDataset(BasedataPojo dataset) {
        this.dataset = dataset;
    }

    public Map<String, BasedataPojo> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, BasedataPojo> dimMembers) {
        // Null is swapped for a fresh empty map, so addDimMember does not meet a null map after
        // this setter.
        this.dimMembers = dimMembers == null ? new HashMap<>(16) : dimMembers;
    }

    public void addDimMember(String dimNumber, BasedataPojo member) {
        // HashMap put semantics apply: a second member for the same dimension number replaces the
        // first.
        this.dimMembers.put(dimNumber, member);
    }
}
