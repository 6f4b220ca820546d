/* Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.ThreeTuple: an immutable-by-convention triple
   with public fields item1..item3. */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Objects;

public class ThreeTuple<A, B, C> implements Serializable {

    private static final long serialVersionUID = 1L;

    public A item1;
    public B item2;
    public C item3;

    public ThreeTuple(A item1, B item2, C item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ThreeTuple)) {
            return false;
        }
        ThreeTuple<?, ?, ?> t = (ThreeTuple<?, ?, ?>) o;
        return Objects.equals(item1, t.item1) && Objects.equals(item2, t.item2) && Objects.equals(item3, t.item3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item1, item2, item3);
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ", " + item3 + ")";
    }
}
