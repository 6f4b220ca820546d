/*
 * Adapts a CubeInputIterator to the algorithm engine's Input interface, pairing it with the
 * supplied row metadata and closing it on close().
 */
package kd.epm.eb.olap.impl.calc;

import java.io.Closeable;
import java.util.Iterator;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/**
 * 以 CubeInputIterator 为行来源的事实表（单规则计算，可含其他数据集的数据）
 */
public class CubeInput2 implements Input, Closeable {

    private final RowMeta rowMeta;

    private final CubeInputIterator iterator;

    public CubeInput2(RowMeta rowMeta, CubeInputIterator iterator) {
        this.rowMeta = rowMeta;
        this.iterator = iterator;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Object[]> rows() {
        // Every call returns the same iterator, so the rows can be read only once.
        return iterator;
    }

    @Override
    public void close() {
        iterator.close();
    }
}
