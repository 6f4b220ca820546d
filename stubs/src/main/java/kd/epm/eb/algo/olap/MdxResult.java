/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.MdxResult: the cells of a query. */
package kd.epm.eb.algo.olap;

import java.util.Iterator;

public interface MdxResult {
    Iterator<Cell> getCellIterator();
}
