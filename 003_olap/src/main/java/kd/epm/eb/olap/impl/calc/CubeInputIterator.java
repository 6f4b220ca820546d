/*
 * Turns the rows of a BgmdOlapReader into value-first rows laid out in the order of the selected
 * dimensions, reading one reader row per next(). hasNext() asks the reader at most once per row
 * and caches the answer in ahead, and next() clears it. The reader is closed as soon as it reports
 * no more rows or close() is called.
 */
package kd.epm.eb.olap.impl.calc;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.epm.eb.common.olapdao.BgmdOlapReader;

/**
 * 把读取器的行 [值, 数据集所有维度成员...] 按选择维度重排为 [值, 选择维度成员...]，
 * 数据集没有的维度填该维度的默认（不区分）成员
 */
public class CubeInputIterator implements Iterator<Object[]>, Closeable {

    private final List<String> selectDims;

    /** key:维度编码 value:读取器行中的列号（从1开始，0为值） */
    private final Map<String, Integer> dimIndexMap;

    /** key:维度编码 value:默认成员编码 */
    private final Map<String, String> defaultMemberMap;

    private final BgmdOlapReader reader;

    private boolean closed;

    /** the reader's hasNext() moves to the next row, so its answer is kept until next() takes the row */
    private Boolean ahead;

    public CubeInputIterator(List<String> selectDims, Map<String, Integer> dimIndexMap,
            Map<String, String> defaultMemberMap, BgmdOlapReader reader) {
        this.selectDims = selectDims;
        this.dimIndexMap = dimIndexMap;
        this.defaultMemberMap = defaultMemberMap;
        this.reader = reader;
    }

    @Override
    public boolean hasNext() {
        if (closed) {
            return false;
        }
        // ahead is null only after a row was taken, so repeated hasNext() calls reuse the cached
        // answer without advancing the reader.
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
        ahead = null;
        Object[] row = reader.next();
        Object[] result = new Object[selectDims.size() + 1];
        result[0] = row[0];
        for (int i = 0; i < selectDims.size(); i++) {
            String dimNumber = selectDims.get(i);
            Integer index = dimIndexMap.get(dimNumber);
            // A dimension falls back to its default member when it has no column mapping, its
            // column is beyond the row, or the cell is null; e.g. selectDims [A, B], dimIndexMap
            // {A:1} and row [5, a1] give [5, a1, default member of B].
            if (index != null && index < row.length && row[index] != null) {
                result[i + 1] = row[index];
            } else {
                result[i + 1] = defaultMemberMap.get(dimNumber);
            }
        }
        return result;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            reader.close();
        }
    }
}
