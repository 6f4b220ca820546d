/*
 * Iterates the Cartesian product of per-dimension member lists, yielding one array of member
 * numbers per combination in the order the dimensions were added. All dimensions must be added
 * before the first next, since addMembers throws once the cursor exists. The cursor array works
 * like an odometer, with the last position turning fastest.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 各维度成员列表的笛卡尔积迭代器：每次返回按维度顺序的一组成员编码。
 */
public class DimMembers implements Iterator<String[]> {

    private final List<String> dimensions = new ArrayList<>(16);
    private final List<List<String>> members = new ArrayList<>(16);
    private int[] cursor = null;
    private boolean finished = false;

    public DimMembers() {
    }

    public void addMembers(String dimension, List<String> memberNumbers) {
        if (cursor != null) {
            throw new IllegalStateException("iteration started");
        }
        dimensions.add(dimension);
        // A null member list becomes an empty one, which empties the whole product.
        members.add(memberNumbers == null ? new ArrayList<>(0) : memberNumbers);
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    /** 组合总数 */
    public long size() {
        // The size is the product of the list sizes; lists of 2, 3 and 4 give 24, and any empty
        // list gives 0.
        if (members.isEmpty()) {
            return 0;
        }
        long size = 1;
        for (List<String> list : members) {
            size *= list.size();
        }
        return size;
    }

    @Override
    public boolean hasNext() {
        if (finished || members.isEmpty()) {
            return false;
        }
        // Before iteration starts, any empty member list means there are no combinations at all.
        if (cursor == null) {
            for (List<String> list : members) {
                if (list.isEmpty()) {
                    finished = true;
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        if (cursor == null) {
            cursor = new int[members.size()];
        }
        String[] result = new String[members.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = members.get(i).get(cursor[i]);
        }
        // 进位
        int i = cursor.length - 1;
        // Advance the last index and carry left on wrap; with sizes 2 and 2 the cursor goes [0,0],
        // [0,1], [1,0], [1,1], and wrapping past index 0 marks the iteration finished.
        while (i >= 0) {
            cursor[i]++;
            if (cursor[i] < members.get(i).size()) {
                break;
            }
            cursor[i] = 0;
            i--;
        }
        if (i < 0) {
            finished = true;
        }
        return result;
    }
}
