/* Stand-in for the MDX engine literal expression of kd.epm.eb.algo.olap.mdx: a number, string or boolean constant. */
package kd.epm.eb.algo.olap.mdx.exp;

import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.type.ScalarType;
import kd.epm.eb.algo.olap.mdx.type.Type;

public class LiteralExp implements Exp {
    private final Object value;

    public LiteralExp(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toMdx() {
        if (value instanceof String) {
            return "'" + ((String) value).replace("'", "''") + "'";
        }
        return String.valueOf(value);
    }

    @Override
    public Type getType() {
        if (value instanceof Number) {
            return ScalarType.NUMERIC;
        }
        if (value instanceof Boolean) {
            return ScalarType.BOOLEAN;
        }
        return ScalarType.STRING;
    }
}
