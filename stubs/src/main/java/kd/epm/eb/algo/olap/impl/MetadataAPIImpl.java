/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.impl.MetadataAPIImpl: keeps scopes, scoped rule expressions, user functions and data-locked cells. */
package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.algo.olap.MemberScope;
import kd.epm.eb.algo.olap.MetadataAPI;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunDef;

public class MetadataAPIImpl implements MetadataAPI {

    /** one rule: left member expression = right expression inside a scope */
    public static class ScopedExpression {
        private final String leftMdx;
        private final String scopeName;
        private final String rightMdx;
        private final LeafFeature leafFeature;

        ScopedExpression(String leftMdx, String scopeName, String rightMdx, LeafFeature leafFeature) {
            this.leftMdx = leftMdx;
            this.scopeName = scopeName;
            this.rightMdx = rightMdx;
            this.leafFeature = leafFeature;
        }

        public String getLeftMdx() {
            return leftMdx;
        }

        public String getScopeName() {
            return scopeName;
        }

        public String getRightMdx() {
            return rightMdx;
        }

        public LeafFeature getLeafFeature() {
            return leafFeature;
        }
    }

    private final Map<String, MemberScope> scopes = new LinkedHashMap<>();
    private final List<ScopedExpression> expressions = new ArrayList<>();
    private final List<FunDef> funDefs = new ArrayList<>();
    private List<String> disableCalcDimMembers = new ArrayList<>();
    private LinkedList<String[]> disableCalcMembers = new LinkedList<>();

    @Override
    public void addMemberSope(MemberScope scope) {
        scopes.put(scope.getName(), scope);
    }

    @Override
    public void addScopedMemberExpression(String leftMdx, String scopeName, String rightMdx, LeafFeature leafFeature) {
        if (!scopes.containsKey(scopeName)) {
            throw new OlapException("member scope not found: " + scopeName);
        }
        expressions.add(new ScopedExpression(leftMdx, scopeName, rightMdx,
                leafFeature == null ? LeafFeature.ALL : leafFeature));
    }

    /** registers a user-defined function (declared here, callers find it with getDeclaredMethod) */
    public void addFunDef(FunDef funDef) {
        funDefs.add(funDef);
    }

    public List<FunDef> getFunDefs() {
        return Collections.unmodifiableList(funDefs);
    }

    public Map<String, MemberScope> getMemberScopes() {
        return Collections.unmodifiableMap(scopes);
    }

    public List<ScopedExpression> getScopedExpressions() {
        return Collections.unmodifiableList(expressions);
    }

    /** the dimensions (short numbers) of the data-locked member tuples */
    public void setDisableCalcDimMembers(List<String> disableCalcDimMembers) {
        this.disableCalcDimMembers = disableCalcDimMembers == null ? new ArrayList<>() : disableCalcDimMembers;
    }

    public List<String> getDisableCalcDimMembers() {
        return disableCalcDimMembers;
    }

    /** data-locked member tuples (in setDisableCalcDimMembers order) that rules must not recalculate */
    public void setDisableCalcMembers(LinkedList<String[]> disableCalcMembers) {
        this.disableCalcMembers = disableCalcMembers == null ? new LinkedList<>() : disableCalcMembers;
    }

    public LinkedList<String[]> getDisableCalcMembers() {
        return disableCalcMembers;
    }
}
