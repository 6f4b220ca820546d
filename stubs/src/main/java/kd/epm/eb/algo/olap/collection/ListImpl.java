/* Stand-in for the MDX engine list implementation of kd.epm.eb.algo.olap.collection: an array list. */
package kd.epm.eb.algo.olap.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.util.ObjectComparator;

public class ListImpl implements IMemberList {
    private final List<Object> items = new ArrayList<>();
    private final boolean readOnly;

    public ListImpl(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public ListImpl(List<?> items) {
        this.readOnly = false;
        this.items.addAll(items);
    }

    private void checkWrite() {
        if (readOnly) {
            throw new OlapException("the list is read-only");
        }
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public Object getFirst() {
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public void add(Object o) {
        checkWrite();
        items.add(o);
    }

    @Override
    public void addList(IList list) {
        checkWrite();
        if (list == null) {
            return;
        }
        for (Object o : list) {
            items.add(o);
        }
    }

    @Override
    public void sort(ObjectComparator comparator) {
        checkWrite();
        items.sort((o1, o2) -> comparator.compare(o1, o2));
    }

    @Override
    public Iterator<Object> iterator() {
        return Collections.unmodifiableList(items).iterator();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
