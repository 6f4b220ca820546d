/*
 * Adds setters and a key=value toString to the common Pair by writing its p1 and p2 fields
 * directly.
 */
package kd.epm.eb.common.model;

/**
 * 键值对（同 {@link kd.epm.eb.common.Pair}，以 key/value 访问）
 */
public class Pair<K, V> extends kd.epm.eb.common.Pair<K, V> {

    private static final long serialVersionUID = 5127663190872362195L;

    public Pair() {
    }

    public Pair(K key, V value) {
        super(key, value);
    }

    public void setKey(K key) {
        // The key is stored in the inherited p1 and the value in p2, so getters inherited from the
        // base read these same fields.
        this.p1 = key;
    }

    public void setValue(V value) {
        this.p2 = value;
    }

    @Override
    public String toString() {
        return p1 + "=" + p2;
    }
}
