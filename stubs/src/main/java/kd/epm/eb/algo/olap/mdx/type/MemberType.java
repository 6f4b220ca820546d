/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.mdx.type.MemberType: member-valued expression. */
package kd.epm.eb.algo.olap.mdx.type;

public class MemberType implements Type {
    public static final MemberType Unknown = new MemberType();

    @Override
    public String toString() {
        return "MemberType";
    }
}
