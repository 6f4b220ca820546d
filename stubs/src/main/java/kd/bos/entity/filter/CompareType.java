/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.filter.CompareType: a compare operator a filter row
   may use. The ids here are the operators themselves ("=", "!=", ">", ">=", "<", "<=", "in", "not in", "like",
   "not like", "is null", "is not null"); FilterBuilder turns a row into a QFilter with that operator. */
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompareType implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Map<String, CompareType> ALL = new LinkedHashMap<>();

    static {
        register("=", "等于", false, 1);
        register("!=", "不等于", false, 1);
        register(">", "大于", false, 1);
        register(">=", "大于或等于", false, 1);
        register("<", "小于", false, 1);
        register("<=", "小于或等于", false, 1);
        register("in", "包含任一", true, -1);
        register("not in", "不包含任一", true, -1);
        register("like", "包含", false, 1);
        register("not like", "不包含", false, 1);
        register("is null", "为空", false, 0);
        register("is not null", "不为空", false, 0);
    }

    private String id;

    private String name;

    private boolean multi;

    /** Number of values the operator takes: 0, 1, or -1 for a list. */
    private int valueCount;

    public CompareType() {
    }

    public CompareType(String id, String name, boolean multi, int valueCount) {
        this.id = id;
        this.name = name;
        this.multi = multi;
        this.valueCount = valueCount;
    }

    private static void register(String id, String name, boolean multi, int valueCount) {
        ALL.put(id, new CompareType(id, name, multi, valueCount));
    }

    /** The compare type with the id; null when unknown. */
    public static CompareType get(String id) {
        CompareType t = id == null ? null : ALL.get(id.trim().toLowerCase());
        return t == null ? null : t.copy();
    }

    /** The operators that fit a field whose values have the given java type. */
    public static List<CompareType> forValueType(Class<?> type) {
        List<String> ids;
        if (type != null && (Number.class.isAssignableFrom(type) || java.util.Date.class.isAssignableFrom(type)
                || (type.isPrimitive() && type != boolean.class))) {
            ids = Arrays.asList("=", "!=", ">", ">=", "<", "<=", "in", "not in", "is null", "is not null");
        } else if (type == String.class) {
            ids = Arrays.asList("=", "!=", "like", "not like", "in", "not in", "is null", "is not null");
        } else if (type == Boolean.class || type == boolean.class) {
            ids = Collections.singletonList("=");
        } else {
            ids = Arrays.asList("=", "!=", "in", "not in", "is null", "is not null");
        }
        List<CompareType> list = new ArrayList<>();
        for (String id : ids) {
            list.add(get(id));
        }
        return list;
    }

    public CompareType copy() {
        return new CompareType(id, name, multi, valueCount);
    }

    public CompareTypeDto toDto() {
        return new CompareTypeDto(id, name, multi);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public int getValueCount() {
        return valueCount;
    }

    public void setValueCount(int valueCount) {
        this.valueCount = valueCount;
    }

    @Override
    public String toString() {
        return id;
    }
}
