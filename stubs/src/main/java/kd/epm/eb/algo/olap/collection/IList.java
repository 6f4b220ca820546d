/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.collection.IList: the engine's list of members or tuples. */
package kd.epm.eb.algo.olap.collection;

import java.util.Iterator;

import kd.epm.eb.algo.olap.util.ObjectComparator;

public interface IList extends Iterable<Object> {
    int size();

    boolean isEmpty();

    Object get(int index);

    Object getFirst();

    void add(Object o);

    void addList(IList list);

    void sort(ObjectComparator comparator);

    @Override
    Iterator<Object> iterator();
}
