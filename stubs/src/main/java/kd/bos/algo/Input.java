/* Stand-in for the Kingdee Cosmic platform interface kd.bos.algo.Input: a table handed to an algo engine (here the MDX
   engine's "cubeInput" parameter). The engine reads the columns from getRowMeta() and pulls the rows from rows(). */
package kd.bos.algo;

import java.util.Iterator;

public interface Input {

    RowMeta getRowMeta();

    /** The rows of the table, one Object[] per row in the column order of getRowMeta(). */
    Iterator<Object[]> rows();

    /** Frees what the table holds; nothing by default. */
    default void close() {
    }
}
