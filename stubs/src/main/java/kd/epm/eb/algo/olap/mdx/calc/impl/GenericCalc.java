/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.mdx.calc.impl.GenericCalc: a calc of any scalar value (literals, properties). */
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.type.ScalarType;
import kd.epm.eb.algo.olap.mdx.type.Type;

public abstract class GenericCalc extends AbstractCalc {

    protected GenericCalc(Exp exp, Calc[] calcs) {
        super(exp, calcs);
    }

    @Override
    protected Type getDefaultType() {
        return ScalarType.NUMERIC;
    }
}
