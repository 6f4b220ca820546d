/* Stand-in for the Kingdee Cosmic platform class kd.bos.algo.RowMeta: the ordered columns of a DataSet; names are looked
   up case-insensitively, by alias first and then by name. */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields == null ? new Field[0] : fields.clone();
        for (int i = this.fields.length - 1; i >= 0; i--) {
            index.put(this.fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
        for (int i = this.fields.length - 1; i >= 0; i--) {
            index.put(this.fields[i].getAlias().toLowerCase(Locale.ROOT), i);
        }
    }

    public RowMeta(String[] fieldNames, DataType[] types) {
        this(toFields(fieldNames, types));
    }

    private static Field[] toFields(String[] names, DataType[] types) {
        Field[] fs = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fs[i] = new Field(names[i], types == null || i >= types.length ? DataType.AnyType : types[i]);
        }
        return fs;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name, true)];
    }

    public String getFieldName(int i) {
        return fields[i].getAlias();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getAlias();
        }
        return names;
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    /** Index of the named column (alias or name, without case), or -1 when absent. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, false);
    }

    /** Index of the named column, or -1 when absent and {@code failOnMissing} is false. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        if (name == null) {
            return -1;
        }
        Integer i = index.get(name.toLowerCase(Locale.ROOT));
        if (i == null) {
            String n = name.trim().toLowerCase(Locale.ROOT);
            i = index.get(n);
        }
        if (i == null) {
            if (failOnMissing) {
                throw new IllegalArgumentException("Field " + name + " not found");
            }
            return -1;
        }
        return i;
    }

    public boolean containsField(String name) {
        return getFieldIndex(name, false) >= 0;
    }
}
