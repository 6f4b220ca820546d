/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.collection.IMemberList: a list of members. */
package kd.epm.eb.algo.olap.collection;

public interface IMemberList extends IList {
    /** the shared empty member list (read-only) */
    IMemberList EMPTY = new ListImpl(true);
}
