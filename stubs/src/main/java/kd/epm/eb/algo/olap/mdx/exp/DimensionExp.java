/* Stand-in for the MDX engine dimension expression of kd.epm.eb.algo.olap.mdx: a resolved dimension. */
package kd.epm.eb.algo.olap.mdx.exp;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.type.ScalarType;
import kd.epm.eb.algo.olap.mdx.type.Type;

public class DimensionExp implements Exp {
    private final Dimension dimension;

    public DimensionExp(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    @Override
    public String toMdx() {
        return dimension.getUniqueName();
    }

    @Override
    public Type getType() {
        return ScalarType.DIMENSION;
    }
}
