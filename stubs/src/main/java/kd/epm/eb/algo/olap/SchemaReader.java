/* Stand-in for the MDX engine schema reader of kd.epm.eb.algo.olap: gives the cube and the children of a member. */
package kd.epm.eb.algo.olap;

import kd.epm.eb.algo.olap.collection.IMemberList;

public interface SchemaReader {
    Cube getCube();

    IMemberList getMemberChildren(Member member);
}
