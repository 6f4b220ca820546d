/*
 * Holds one converted control unit of a centralized scheme. The Dimension here is the model
 * Dimension, not the cached one in the cache package.
 */
package kd.epm.eb.common.central;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Pair;

/**
 * 归口方案转换后的控制单元：管控科目、管控维度、控制成员对（控制组织 -> 被控制的维度成员组）、无组织的控制
 */
public class ContralBO implements Serializable {

    private static final long serialVersionUID = -1171460937220543382L;

    private Set<String> controlAccounts = new LinkedHashSet<>();
    private Dimension controlDimension;
    /**
     * Collection fields start empty, so a new object can be filled through its getters without
     * calling setters.
     */
    private List<Pair<Set<String>, List<Set<String>>>> controlMembers = new ArrayList<>();
    private List<Set<String>> emptyControl = new ArrayList<>();

    public Set<String> getControlAccounts() {
        return controlAccounts;
    }

    /**
     * Setters store the given collection as is. A null argument replaces the empty default, and
     * later getters then return null.
     */
    public void setControlAccounts(Set<String> controlAccounts) {
        this.controlAccounts = controlAccounts;
    }

    public Dimension getControlDimension() {
        return controlDimension;
    }

    public void setControlDimension(Dimension controlDimension) {
        this.controlDimension = controlDimension;
    }

    public List<Pair<Set<String>, List<Set<String>>>> getControlMembers() {
        return controlMembers;
    }

    public void setControlMembers(List<Pair<Set<String>, List<Set<String>>>> controlMembers) {
        this.controlMembers = controlMembers;
    }

    public List<Set<String>> getEmptyControl() {
        return emptyControl;
    }

    public void setEmptyControl(List<Set<String>> emptyControl) {
        this.emptyControl = emptyControl;
    }
}
