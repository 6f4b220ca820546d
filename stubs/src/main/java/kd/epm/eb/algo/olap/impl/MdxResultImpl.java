/* Stand-in for the MDX engine result of kd.epm.eb.algo.olap.impl: a list of cells. */
package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.MdxResult;

public class MdxResultImpl implements MdxResult {
    private final List<Cell> cells;

    public MdxResultImpl(List<Cell> cells) {
        this.cells = new ArrayList<>(cells);
    }

    @Override
    public Iterator<Cell> getCellIterator() {
        return cells.iterator();
    }

    public int size() {
        return cells.size();
    }
}
