/* Stand-in for the Kingdee Cosmic platform class kd.bos.algo.Field: one column of a RowMeta (name, alias, type). */
package kd.bos.algo;

public class Field {

    private final String name;
    private final String alias;
    private final DataType dataType;
    private final boolean nullable;

    public Field(String name, DataType dataType) {
        this(name, name, dataType, true);
    }

    public Field(String alias, String name, DataType dataType, boolean nullable) {
        this.alias = alias == null ? name : alias;
        this.name = name == null ? alias : name;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        return alias + ":" + dataType;
    }
}
