/*
 * A cube cell: a member number for each dimension number plus an untyped value. getKey2 turns the
 * member map into a string key in the order of a given dimension list, so two cells with the same
 * members give the same key whatever order their maps were filled in.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 预算单元格：维度编码 -> 成员编码，和单元格的值（null 表示删除）。
 */
public class BGCell implements Serializable {

    private static final long serialVersionUID = 8862135487961036637L;

    private Map<String, String> memberMap;

    private Object value;

    public BGCell() {
        this(new LinkedHashMap<>(16), null);
    }

    public BGCell(Map<String, String> memberMap) {
        this(memberMap, null);
    }

    public BGCell(Map<String, String> memberMap, Object value) {
        // A null map is replaced by an empty LinkedHashMap. A non-null map is used as given, not
        // copied.
        this.memberMap = memberMap == null ? new LinkedHashMap<>(16) : memberMap;
        this.value = value;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * 按维度顺序拼接成员编码的键
     */
    public String getKey2(List<Dimension> dimensions) {
        // Example: dimensions Entity then Account with map {Account=A1, Entity=E1} give "E1!A1". A
        // dimension missing from the map appends "null". A null or empty list gives "".
        StringBuilder sb = new StringBuilder();
        if (dimensions != null) {
            for (Dimension dimension : dimensions) {
                if (sb.length() > 0) {
                    sb.append('!');
                }
                sb.append(memberMap.get(dimension.getNumber()));
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return memberMap + "=" + value;
    }
}
