/* Stand-in for the MDX engine cell of kd.epm.eb.algo.olap.impl: members of the cube dimensions and a value. */
package kd.epm.eb.algo.olap.impl;

import java.util.Arrays;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.Member;

public class CellImpl implements Cell {
    private final Member[] memberContext;
    private final Object value;

    public CellImpl(Member[] memberContext, Object value) {
        this.memberContext = memberContext;
        this.value = value;
    }

    @Override
    public Member[] getMemberContext() {
        return memberContext.clone();
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Arrays.toString(memberContext) + "=" + value;
    }
}
