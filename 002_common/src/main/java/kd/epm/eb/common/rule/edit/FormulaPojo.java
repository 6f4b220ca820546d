package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An item of a rule formula from the rule editor: its key (a member key or a function key), the text shown, the dimensions it refers to, and for functions the sub-formulas of its parameters.
 */
public class FormulaPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String keyString;
    private String showString;
    private Set<String> refDimNumbers = new LinkedHashSet<>(8);
    private List<FormulaPojo> subFormulaPojoList = new ArrayList<>(4);

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public String getShowString() {
        return showString;
    }

    public void setShowString(String showString) {
        this.showString = showString;
    }

    public Set<String> getRefDimNumbers() {
        return refDimNumbers;
    }

    public void setRefDimNumbers(Set<String> refDimNumbers) {
        this.refDimNumbers = refDimNumbers;
    }

    public List<FormulaPojo> getSubFormulaPojoList() {
        return subFormulaPojoList;
    }

    public void setSubFormulaPojoList(List<FormulaPojo> subFormulaPojoList) {
        this.subFormulaPojoList = subFormulaPojoList;
    }
}
