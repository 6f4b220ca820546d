/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.Hierarchy: the member tree of a dimension. */
package kd.epm.eb.algo.olap;

import kd.epm.eb.algo.olap.collection.IMemberList;

public interface Hierarchy extends OlapElement {
    Dimension getDimension();

    IMemberList getMembers();

    /** the null member of this hierarchy (member type 16) */
    Member getNotCalcNullMember();
}
