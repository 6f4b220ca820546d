/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.MetadataAPI: takes rule scopes and scoped member expressions. */
package kd.epm.eb.algo.olap;

public interface MetadataAPI {
    /** [sic] the engine spells it this way */
    void addMemberSope(MemberScope scope);

    void addScopedMemberExpression(String leftMdx, String scopeName, String rightMdx, LeafFeature leafFeature);
}
