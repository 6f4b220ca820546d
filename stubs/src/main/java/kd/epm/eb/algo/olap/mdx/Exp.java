/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.mdx.Exp: a parsed MDX expression. */
package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.mdx.type.Type;

public interface Exp {
    String toMdx();

    Type getType();
}
