/* Stand-in for the MDX engine member expression of kd.epm.eb.algo.olap.mdx: a resolved member. */
package kd.epm.eb.algo.olap.mdx.exp;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.type.MemberType;
import kd.epm.eb.algo.olap.mdx.type.Type;

public class MemberExp implements Exp {
    private final Member member;

    public MemberExp(Member member) {
        this.member = member;
    }

    public Member getMember() {
        return member;
    }

    @Override
    public String toMdx() {
        return member.getUniqueName();
    }

    @Override
    public Type getType() {
        return MemberType.Unknown;
    }
}
