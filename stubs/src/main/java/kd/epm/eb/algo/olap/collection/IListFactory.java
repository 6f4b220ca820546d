/* Stand-in for the MDX engine list factory of kd.epm.eb.algo.olap.collection. */
package kd.epm.eb.algo.olap.collection;

public interface IListFactory {
    IMemberList createMemberList();

    IList createArrayList();
}
