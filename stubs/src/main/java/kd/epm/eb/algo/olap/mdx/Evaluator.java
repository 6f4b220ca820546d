/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.mdx.Evaluator: the current member context of an evaluation. */
package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.SchemaReader;

public interface Evaluator {
    SchemaReader getSchemaReader();

    /** a copy of this evaluator with the same context */
    Evaluator push();

    /** a copy of this evaluator with the member set in the context */
    Evaluator push(Member member);

    void setContext(Member member);

    Member getContext(Dimension dimension);

    /** the cube value at the current context */
    Object evaluateCurrent();
}
