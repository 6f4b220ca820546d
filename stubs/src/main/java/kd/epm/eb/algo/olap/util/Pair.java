/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.util.Pair: an immutable pair of two values. */
package kd.epm.eb.algo.olap.util;

import java.util.Objects;

public class Pair<A, B> {
    private final A value0;
    private final B value1;

    public Pair(A value0, B value1) {
        this.value0 = value0;
        this.value1 = value1;
    }

    public A getValue0() {
        return value0;
    }

    public B getValue1() {
        return value1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(value0, other.value0) && Objects.equals(value1, other.value1);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value0, value1);
    }

    @Override
    public String toString() {
        return "(" + value0 + ", " + value1 + ")";
    }
}
