/* Stand-in for the Kingdee Cosmic platform interface kd.bos.algo.DataSet: a one-pass row source (Iterator and Iterable
   of Row, AutoCloseable). hasNext() never consumes a row. The operations return new DataSets over the rows not yet read;
   the stand-in implementation is kd.bos.algo.impl.MemDataSet (rows held in memory). */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, java.util.Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    @Override
    boolean hasNext();

    @Override
    Row next();

    /** True when no row is left to read (does not consume a row). */
    boolean isEmpty();

    @Override
    void close();

    /** A second DataSet with the rows not yet read; this one still keeps them. */
    DataSet copy();

    /** The rows for which the condition holds, e.g. {@code "fstatus = 'A' and famount > 0"}. */
    DataSet filter(String expr);

    /** Columns by name, with optional aliases: {@code "fid, fnumber as number"}. */
    DataSet select(String fields);

    DataSet select(String[] fields);

    /** Sorted by columns, each optionally followed by {@code asc} or {@code desc}. */
    DataSet orderBy(String[] fields);

    DataSet union(DataSet other);

    DataSet union(DataSet[] others);

    DataSet distinct();

    DataSet top(int n);

    /** A new column computed by a simple expression (column name, literal, or arithmetic of them). */
    DataSet addField(String expr, String alias);

    DataSet removeFields(String... fields);

    GroupbyDataSet groupBy(String[] fields);

    GroupbyDataSet groupBy();

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);
}
