/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.Member: one member of a dimension hierarchy. */
package kd.epm.eb.algo.olap;

public interface Member extends OlapElement {
    /** member type of the null member (an ancestor beyond the root, an empty result) */
    int NULL_MEMBER_TYPE = 16;
    int REGULAR_MEMBER_TYPE = 1;

    Dimension getDimension();

    Hierarchy getHierarchy();

    Member getParentMember();

    boolean isNull();

    boolean isLeaf();

    int getMemberType();
}
