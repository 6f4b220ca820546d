/*
 * Holds dimension member rows in memory for the algorithm engine; rows() iterates the current
 * list, so the engine reads whatever was added through getMembers() or passed to setMembers().
 */
package kd.epm.eb.olap.impl.calc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/**
 * 算法引擎的维度成员表：列为 fid/fnumber/fparent/... ，每行一个成员
 */
public class DimensionInput implements Input {

    private RowMeta rowMeta;

    private List<Object[]> members = new ArrayList<>(16);

    @Override
    public RowMeta getRowMeta() {
        // Returns null until setRowMeta() has been called.
        return rowMeta;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public List<Object[]> getMembers() {
        return members;
    }

    public void setMembers(List<Object[]> members) {
        this.members = members;
    }

    @Override
    public Iterator<Object[]> rows() {
        return members.iterator();
    }
}
