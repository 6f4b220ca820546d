/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.impl.MemberImpl: a member built from a row of the dimension's member table. */
package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.Member;

public class MemberImpl implements Member {
    private final DimensionImpl dimension;
    private final String name;
    private final int memberType;
    private MemberImpl parent;
    private final List<MemberImpl> children = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();

    public MemberImpl(DimensionImpl dimension, String name, int memberType) {
        this.dimension = dimension;
        this.name = name;
        this.memberType = memberType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUniqueName() {
        return "[" + dimension.getName() + "].[" + name + "]";
    }

    @Override
    public Dimension getDimension() {
        return dimension;
    }

    @Override
    public Hierarchy getHierarchy() {
        return dimension.getDefaultHierarchy();
    }

    @Override
    public Member getParentMember() {
        return parent;
    }

    void setParent(MemberImpl parent) {
        this.parent = parent;
        parent.children.add(this);
    }

    public List<MemberImpl> getChildren() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public boolean isNull() {
        return memberType == NULL_MEMBER_TYPE;
    }

    @Override
    public boolean isLeaf() {
        return children.isEmpty();
    }

    @Override
    public int getMemberType() {
        return memberType;
    }

    /** the value of a schema property (column of the member table), e.g. weight, disableAgg or a member property order */
    public Object getPropertyValue(String propertyName) {
        return properties.get(propertyName);
    }

    void setPropertyValue(String propertyName, Object value) {
        properties.put(propertyName, value);
    }

    /** true when this member is the given member or lies below it */
    public boolean isDescendantOrSelf(Member ancestor) {
        for (Member m = this; m != null; m = m.getParentMember()) {
            if (m == ancestor) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getUniqueName();
    }
}
