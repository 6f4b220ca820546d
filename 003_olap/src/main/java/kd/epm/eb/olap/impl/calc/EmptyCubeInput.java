/*
 * Supplies a fact table with no rows whose metadata has a single BigDecimal column fvalue, so the
 * engine still sees a value column when there are no facts.
 */
package kd.epm.eb.olap.impl.calc;

import java.util.Collections;
import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/**
 * 没有事实数据时的空事实表
 */
public class EmptyCubeInput implements Input {

    private final RowMeta rowMeta = new RowMeta(new Field[]{new Field("fvalue", DataType.BigDecimalType)});

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Object[]> rows() {
        return Collections.emptyIterator();
    }
}
