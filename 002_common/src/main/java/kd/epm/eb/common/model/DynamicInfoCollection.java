/*
 * A named table whose rows store values by position, with the column names held once in propNames.
 * InfoObject is an inner, non-static class, so each row reaches its own table's indexOf to turn a
 * property name into a position. addInfo builds a row and appends it.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 带属性名的信息表：每行为按属性名顺序排列的取值。
 */
public class DynamicInfoCollection implements Serializable {

    private static final long serialVersionUID = 3358760180812632781L;

    private String name;
    private String[] propNames;
    private List<InfoObject> values = new ArrayList<>(16);

    public DynamicInfoCollection() {
    }

    public DynamicInfoCollection(String name, String[] propNames) {
        this.name = name;
        // A null name array is replaced by an empty one. The no-arg constructor leaves propNames
        // null, which indexOf handles.
        this.propNames = propNames == null ? new String[0] : propNames;
    }

    public String getName() {
        return name;
    }

    public String[] getPropNames() {
        return propNames;
    }

    public InfoObject addInfo(Object... values) {
        InfoObject info = new InfoObject(values);
        this.values.add(info);
        return info;
    }

    public List<InfoObject> getValues() {
        return values;
    }

    /**
     * Returns the first position whose name equals propName, so duplicate names resolve to the
     * earliest one. It returns -1 when the name is absent or propNames is null.
     */
    public int indexOf(String propName) {
        if (propNames != null) {
            for (int i = 0; i < propNames.length; i++) {
                if (propNames[i].equals(propName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** 一行信息 */
    public class InfoObject implements Serializable {

        private static final long serialVersionUID = -3127733845926407191L;

        private final List<Object> values;

        public InfoObject(Object[] values) {
            // The array is copied into a new list, so later changes to the caller's array do not
            // reach the row. A null array gives an empty row.
            this.values = values == null ? new ArrayList<>(0) : new ArrayList<>(Arrays.asList(values));
        }

        public List<Object> getValues() {
            // Callers get a read-only view, so a row's values cannot be changed after
            // construction.
            return Collections.unmodifiableList(values);
        }

        public Object getValueByPropName(String propName) {
            int index = indexOf(propName);
            // Example: with names {"a","b","c"} and row ("x","y"), "b" gives "y", "c" gives index
            // 2, which is at least size 2, so null, and an unknown name gives -1 and therefore
            // null.
            return index < 0 || index >= values.size() ? null : values.get(index);
        }
    }
}
