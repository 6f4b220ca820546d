/* Stand-in for the MDX engine scope of kd.epm.eb.algo.olap.impl: a name and one set expression per dimension. */
package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.algo.olap.MemberScope;
import kd.epm.eb.algo.olap.util.Pair;

public class MemberScopeImpl implements MemberScope {
    private final String name;
    private final List<Pair<String, String>> expressions;

    public MemberScopeImpl(String name, List<Pair<String, String>> expressions) {
        this.name = name;
        this.expressions = new ArrayList<>(expressions);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Collection<Pair<String, String>> getMemberExpressions() {
        return Collections.unmodifiableList(expressions);
    }

    @Override
    public String toString() {
        return name + expressions;
    }
}
