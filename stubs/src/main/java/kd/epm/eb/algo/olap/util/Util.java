/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.util.Util: the null-value sentinel and number conversion. */
package kd.epm.eb.algo.olap.util;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Util {

    /** the engine's "empty cell" sentinel (compared with ==) */
    public static final Object nullValue = new Object() {
        @Override
        public String toString() {
            return "#null";
        }
    };

    private Util() {
    }

    public static BigDecimal toBigDecimal(Number n) {
        if (n == null) {
            return null;
        }
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) {
            return BigDecimal.valueOf(n.longValue());
        }
        return new BigDecimal(n.toString());
    }
}
