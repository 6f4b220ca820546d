/*
 * Mutable three-value holder with public fields. equals compares all three fields with
 * Objects.equals, so null matches null, and hashCode hashes the same three, which keeps the two
 * consistent for hash-based collections. Changing a field while the tuple is a HashMap key changes
 * its hash. toString prints, for example, (1, a, null).
 */
package kd.epm.eb.common.ebcommon.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 三元组，字段公开：p1、p2、p3
 */
public class Tuple<A, B, C> implements Serializable {

    private static final long serialVersionUID = 1126498743365007021L;

    public A p1;
    public B p2;
    public C p3;

    public Tuple() {
    }

    public Tuple(A p1, B p2, C p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public static <A, B, C> Tuple<A, B, C> create(A p1, B p2, C p3) {
        return new Tuple<>(p1, p2, p3);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?, ?> t = (Tuple<?, ?, ?>) o;
        return Objects.equals(p1, t.p1) && Objects.equals(p2, t.p2) && Objects.equals(p3, t.p3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2, p3);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ", " + p3 + ")";
    }
}
