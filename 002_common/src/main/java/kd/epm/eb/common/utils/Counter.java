/*
 * A mutable int total that add raises by each non-null amount and addOne raises by one, so it can
 * serve as a count::add method reference.
 */
package kd.epm.eb.common.utils;

/**
 * 累加器，可用作方法引用 count::add
 */
public class Counter {

    private int size = 0;

    public void add(Integer n) {
        if (n != null) {
            size += n;
        }
    }

    public void addOne() {
        size++;
    }

    public int getSize() {
        return size;
    }
}
