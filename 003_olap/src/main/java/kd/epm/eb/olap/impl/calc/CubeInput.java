/*
 * Adapts a multidimensional reader to the algorithm engine's Input: rows() streams the reader's
 * rows, each an array holding the value followed by the selected dimension members in rowMeta
 * order. The reader is closed once, when iteration reaches the end or close is called, whichever
 * comes first. After that, hasNext returns false.
 */
package kd.epm.eb.olap.impl.calc;

import java.io.Closeable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.epm.eb.common.olapdao.BgmdOlapReader;

/**
 * 把多维数据库的读取结果（[值, 选择维度成员...]）作为算法引擎的事实表；读完或关闭时关闭读取器
 */
public class CubeInput implements Input, Closeable {

    private final RowMeta rowMeta;

    private final BgmdOlapReader reader;

    /**
     * Shared by every iterator that rows() returns, so closing ends all of them.
     */
    private boolean closed;

    public CubeInput(RowMeta rowMeta, BgmdOlapReader reader) {
        this.rowMeta = rowMeta;
        this.reader = reader;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Object[]> rows() {
        return new Iterator<Object[]>() {
            /** the reader's hasNext() moves to the next row, so its answer is kept until next() takes the row */
            private Boolean ahead;

            @Override
            public boolean hasNext() {
                if (closed) {
                    return false;
                }
                if (ahead == null) {
                    ahead = reader.hasNext();
                    if (!ahead) {
                        close();
                    }
                }
                return ahead;
            }

            @Override
            public Object[] next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Clears the kept answer so that the following hasNext asks the reader again.
                ahead = null;
                return reader.next();
            }
        };
    }

    @Override
    public void close() {
        // The flag makes repeated close calls harmless; the reader is closed at most once.
        if (!closed) {
            closed = true;
            reader.close();
        }
    }
}
