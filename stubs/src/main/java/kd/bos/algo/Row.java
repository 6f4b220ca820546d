/* Stand-in for the Kingdee Cosmic platform interface kd.bos.algo.Row: one row of a DataSet, read by column index or by
   column name (alias, without case; an unknown name is an error). The typed getters convert the stored value; for a
   NULL getLong/getInteger give 0 and getBoolean false (callers unbox them), the other getters give null. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public interface Row {

    RowMeta getRowMeta();

    Object get(int index);

    Object get(String field);

    String getString(int index);

    String getString(String field);

    Long getLong(int index);

    Long getLong(String field);

    Integer getInteger(int index);

    Integer getInteger(String field);

    Boolean getBoolean(int index);

    Boolean getBoolean(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);

    Double getDouble(int index);

    Double getDouble(String field);

    Date getDate(int index);

    Date getDate(String field);

    Timestamp getTimestamp(int index);

    Timestamp getTimestamp(String field);

    /** All values of the row in column order (a copy). */
    Object[] getValues();
}
