/* Stand-in for the Kingdee Cosmic platform class kd.bos.algo.DataType: the column types of the algo DataSet. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public class DataType {

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType DateType = new DataType("Date", Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", Timestamp.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The type a value of the given Java class is held as. */
    public static DataType fromValue(Object value) {
        if (value == null) {
            return AnyType;
        }
        return fromJavaType(value.getClass());
    }

    public static DataType fromJavaType(Class<?> cls) {
        if (cls == null) {
            return AnyType;
        }
        if (String.class.isAssignableFrom(cls) || Character.class == cls) {
            return StringType;
        }
        if (Integer.class == cls || Short.class == cls || Byte.class == cls) {
            return IntegerType;
        }
        if (Long.class == cls || java.math.BigInteger.class == cls) {
            return LongType;
        }
        if (Boolean.class == cls) {
            return BooleanType;
        }
        if (BigDecimal.class == cls) {
            return BigDecimalType;
        }
        if (Double.class == cls || Float.class == cls) {
            return DoubleType;
        }
        if (Timestamp.class.isAssignableFrom(cls)) {
            return TimestampType;
        }
        if (Date.class.isAssignableFrom(cls)) {
            return DateType;
        }
        return AnyType;
    }

    /** The SQL type code (java.sql.Types) mapped to a DataType. */
    public static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return IntegerType;
            case java.sql.Types.BIGINT:
                return LongType;
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return BooleanType;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                return BigDecimalType;
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return DoubleType;
            case java.sql.Types.DATE:
                return DateType;
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                return TimestampType;
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.NCHAR:
            case java.sql.Types.NVARCHAR:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.LONGNVARCHAR:
            case java.sql.Types.CLOB:
            case java.sql.Types.NCLOB:
                return StringType;
            default:
                return AnyType;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
