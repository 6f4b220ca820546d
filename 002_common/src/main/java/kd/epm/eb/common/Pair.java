/*
 * Mutable two-value tuple with public fields, plus getKey and getValue as aliases for p1 and p2.
 * Equality and hash code compare both values, null included.
 */
package kd.epm.eb.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 二元组，字段公开：p1、p2。可作为 Map 的键。
 */
public class Pair<K, V> implements Serializable {

    private static final long serialVersionUID = -3812447385127351262L;

    public K p1;
    public V p2;

    public Pair() {
    }

    public Pair(K p1, V p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <K, V> Pair<K, V> onePair(K p1, V p2) {
        return new Pair<>(p1, p2);
    }

    public K getP1() {
        return p1;
    }

    public void setP1(K p1) {
        this.p1 = p1;
    }

    public V getP2() {
        return p2;
    }

    public void setP2(V p2) {
        this.p2 = p2;
    }

    public K getKey() {
        return p1;
    }

    public V getValue() {
        return p2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof ignores type arguments, so pairs holding equal values are equal whatever
        // their declared types.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) o;
        return Objects.equals(p1, pair.p1) && Objects.equals(p2, pair.p2);
    }

    @Override
    public int hashCode() {
        // The fields are public and mutable. Changing one after the pair has become a map key or a
        // set element changes its hash, and the entry can then no longer be found.
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ")";
    }
}
