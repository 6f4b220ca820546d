/*
 * Key made of member numbers whose equality and hash follow the array content and order. For
 * example, the keys (a, b) and (b, a) are different.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 成员组合键：按维度顺序排列的成员编码，可作为 Map 的键。
 */
public class MembersKey implements Serializable {

    private static final long serialVersionUID = -2264563541735526331L;

    private final String[] keys;

    private final int hash;

    public MembersKey(String... keys) {
        // The array is kept as given and the hash is computed once here, so the caller must not
        // change the array afterwards. A null array is treated as an empty key.
        this.keys = keys == null ? new String[0] : keys;
        this.hash = Arrays.hashCode(this.keys);
    }

    public String[] getKeys() {
        return keys;
    }

    public String get(int index) {
        return keys[index];
    }

    public int size() {
        return keys.length;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MembersKey)) {
            return false;
        }
        MembersKey other = (MembersKey) obj;
        return hash == other.hash && Arrays.equals(keys, other.keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
