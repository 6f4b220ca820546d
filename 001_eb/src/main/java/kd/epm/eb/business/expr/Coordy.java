/*
 * Assigns dense numbers to dimension members and to combinations of them. Each dimension has its
 * own member table, and getMember registers an unknown number on first lookup with the next free
 * index. getCoord takes an array with one member per dimension, in order, and returns a long.
 * Longs are handed out in the order combinations are first seen and are reused for the same
 * combination.
 */
package kd.epm.eb.business.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 坐标系：一组有序维度，每个维度的成员编号；一个成员组合对应一个长整型坐标（首次出现时分配）
 */
public class Coordy {

    private final List<String> dimNumbers;

    private final Map<String, Integer> dimIndexMap = new HashMap<>(16);

    private final List<Map<String, Member>> dimMembers = new ArrayList<>(16);

    private final Map<List<Integer>, Long> coords = new HashMap<>(256);

    public Coordy(List<String> dimNumbers) {
        // The list is copied and wrapped read-only, so later changes to the caller's list cannot
        // shift dimension positions.
        this.dimNumbers = Collections.unmodifiableList(new ArrayList<>(dimNumbers));
        for (int i = 0; i < dimNumbers.size(); i++) {
            dimIndexMap.put(dimNumbers.get(i), i);
            dimMembers.add(new HashMap<>(64));
        }
    }

    public List<String> getDimNumbers() {
        return dimNumbers;
    }

    public int getDimIndex(String dimNumber) {
        Integer idx = dimIndexMap.get(dimNumber);
        return idx == null ? -1 : idx;
    }

    public int size() {
        return dimNumbers.size();
    }

    /**
     * 取成员，不存在时登记
     */
    public Member getMember(String dimNumber, String number) {
        int dimIdx = getDimIndex(dimNumber);
        if (dimIdx < 0 || number == null) {
            return null;
        }
        Map<String, Member> members = dimMembers.get(dimIdx);
        // The index is the table size before insertion, so a dimension's first member gets 0, the
        // next gets 1, and so on.
        return members.computeIfAbsent(number, n -> new Member(dimNumber, n, dimIdx, members.size()));
    }

    /**
     * 成员组合的坐标；有维度缺成员时为 -1
     */
    public long getCoord(Member[] members) {
        // The array must have exactly one slot per dimension; a wrong length, or any null slot,
        // gives -1.
        if (members == null || members.length != dimNumbers.size()) {
            return -1L;
        }
        Integer[] key = new Integer[members.length];
        for (int i = 0; i < members.length; i++) {
            if (members[i] == null) {
                return -1L;
            }
            key[i] = members[i].getIndex();
        }
        List<Integer> k = Arrays.asList(key);
        Long coord = coords.get(k);
        // A new combination gets the current count: with two dimensions, [0,0] gets 0, [1,0] gets
        // 1, and [0,0] again returns 0.
        if (coord == null) {
            coord = (long) coords.size();
            coords.put(k, coord);
        }
        return coord;
    }
}
