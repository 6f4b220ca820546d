/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.mdx.func.FuncUtil2: member navigation helpers. */
package kd.epm.eb.algo.olap.mdx.func;

import kd.epm.eb.algo.olap.Level;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public class FuncUtil2 {

    private FuncUtil2() {
    }

    /**
     * the ancestor {@code distance} steps above the member; the hierarchy's null member when the walk passes the root
     * (the stand-in has one level per hierarchy, so the level is not used).
     */
    public static Member ancestor(Evaluator evaluator, Member member, int distance, Level targetLevel) {
        if (member == null) {
            return null;
        }
        if (member.isNull()) {
            return member;
        }
        Member m = member;
        for (int i = 0; i < distance; i++) {
            m = m.getParentMember();
            if (m == null) {
                return member.getHierarchy().getNotCalcNullMember();
            }
        }
        return m;
    }
}
