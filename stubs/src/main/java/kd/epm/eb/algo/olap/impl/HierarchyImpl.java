/* Stand-in for the MDX engine hierarchy of kd.epm.eb.algo.olap.impl: the members of a dimension and its null member. */
package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.collection.ListImpl;

public class HierarchyImpl implements Hierarchy {
    private final DimensionImpl dimension;
    private final String name;
    private final MemberImpl nullMember;
    private LevelImpl level;

    public HierarchyImpl(DimensionImpl dimension, String name) {
        this.dimension = dimension;
        this.name = name == null ? dimension.getName() : name;
        this.nullMember = new MemberImpl(dimension, "#null", Member.NULL_MEMBER_TYPE);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUniqueName() {
        return "[" + name + "]";
    }

    @Override
    public Dimension getDimension() {
        return dimension;
    }

    @Override
    public IMemberList getMembers() {
        return new ListImpl(new ArrayList<>(dimension.getMemberMap().values()));
    }

    @Override
    public Member getNotCalcNullMember() {
        return nullMember;
    }

    public LevelImpl getLevel() {
        return level;
    }

    void setLevel(LevelImpl level) {
        this.level = level;
    }
}
