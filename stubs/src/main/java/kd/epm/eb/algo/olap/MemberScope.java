/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.MemberScope: a named scope, one set expression per dimension. */
package kd.epm.eb.algo.olap;

import java.util.Collection;

import kd.epm.eb.algo.olap.util.Pair;

public interface MemberScope {
    String getName();

    /** pairs of (dimension short number, set MDX) */
    Collection<Pair<String, String>> getMemberExpressions();
}
