/*
 * Mutable int holder, so a lambda, which may capture only effectively final locals, can still add
 * to a running total.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

/**
 * 可在 lambda 中累加的计数器
 */
public class Count implements Serializable {

    private static final long serialVersionUID = 7261034567123450987L;

    private int count;

    public Count() {
        this(0);
    }

    public Count(int count) {
        this.count = count;
    }

    /**
     * Increments first, then returns the new value, e.g. starting from 0 it returns 1.
     */
    public int addOne() {
        return ++count;
    }

    /**
     * Returns the total after adding; int arithmetic wraps on overflow.
     */
    public int add(int n) {
        count += n;
        return count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
