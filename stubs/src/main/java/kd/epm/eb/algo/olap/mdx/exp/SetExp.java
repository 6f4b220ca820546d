/* Stand-in for the MDX engine set expression of kd.epm.eb.algo.olap.mdx: {e1, e2, ...}. */
package kd.epm.eb.algo.olap.mdx.exp;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.type.MemberType;
import kd.epm.eb.algo.olap.mdx.type.SetType;
import kd.epm.eb.algo.olap.mdx.type.Type;

public class SetExp implements Exp {
    private final Exp[] elements;

    public SetExp(Exp... elements) {
        this.elements = elements == null ? new Exp[0] : elements;
    }

    public Exp[] getElements() {
        return elements;
    }

    @Override
    public String toMdx() {
        return Arrays.stream(elements).map(Exp::toMdx).collect(Collectors.joining(",", "{", "}"));
    }

    @Override
    public Type getType() {
        return new SetType(MemberType.Unknown);
    }
}
