/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.OlapDataReader: the rows of a
   select command, read with next() then getValues(Object[]). */
package kd.bos.olap.dataSources;

import java.util.List;

public class OlapDataReader implements AutoCloseable {

    private final int fieldCount;
    private final List<Object[]> rows;
    private int index = -1;
    private boolean closed;

    public OlapDataReader(int fieldCount, List<Object[]> rows) {
        this.fieldCount = fieldCount;
        this.rows = rows;
    }

    public boolean next() {
        if (closed || index + 1 >= rows.size()) {
            index = rows.size();
            return false;
        }
        index++;
        return true;
    }

    public int getFieldCount() {
        return fieldCount;
    }

    /** Copies the current row into values (as many fields as fit); gives the number copied. */
    public int getValues(Object[] values) {
        if (index < 0 || index >= rows.size()) {
            throw new OlapServerRuntimeException("The reader is not on a row");
        }
        Object[] row = rows.get(index);
        int n = Math.min(values.length, row.length);
        System.arraycopy(row, 0, values, 0, n);
        return n;
    }

    public Object getValue(int field) {
        if (index < 0 || index >= rows.size()) {
            throw new OlapServerRuntimeException("The reader is not on a row");
        }
        return rows.get(index)[field];
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
