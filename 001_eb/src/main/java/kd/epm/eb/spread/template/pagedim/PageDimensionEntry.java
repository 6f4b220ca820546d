/*
 * Mutable implementation of a dimension reference that JSON binding fills through its setters.
 */
package kd.epm.eb.spread.template.pagedim;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.model.Dimension;

/**
 * 模板维度引用（JSON 读写）
 */
public class PageDimensionEntry implements IPageDimensionEntry {

    private Dimension dimension;

    private List<MemberCondition> members = new ArrayList<>(4);

    public PageDimensionEntry() {
    }

    public PageDimensionEntry(Dimension dimension, List<MemberCondition> members) {
        this.dimension = dimension;
        // Stores the list as given, null included, whereas setMembers replaces null with an empty
        // list. The list is shared, not copied.
        this.members = members;
    }

    @Override
    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public List<MemberCondition> getMembers() {
        return members;
    }

    public void setMembers(List<MemberCondition> members) {
        this.members = members == null ? new ArrayList<>(0) : members;
    }
}
