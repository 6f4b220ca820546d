/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.impl.ScopeBuilderImpl: collects the set expressions of a scope. */
package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.algo.olap.MemberScope;
import kd.epm.eb.algo.olap.util.Pair;

public class ScopeBuilderImpl {
    private String name;
    private final List<Pair<String, String>> expressions = new ArrayList<>();

    public ScopeBuilderImpl addExpression(String dimName, String setMdx) {
        expressions.add(new Pair<>(dimName, setMdx));
        return this;
    }

    public ScopeBuilderImpl setName(String name) {
        this.name = name;
        return this;
    }

    public MemberScope build() {
        return new MemberScopeImpl(name, expressions);
    }
}
