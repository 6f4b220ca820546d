/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.util.ObjectComparator: comparator whose compare may throw OlapException. */
package kd.epm.eb.algo.olap.util;

import kd.epm.eb.algo.olap.OlapException;

public interface ObjectComparator {
    int compare(Object o1, Object o2) throws OlapException;
}
