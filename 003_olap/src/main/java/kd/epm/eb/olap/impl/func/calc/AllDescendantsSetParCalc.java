/*
 * MDX list calculation that evaluates a set expression and concatenates, in set order, the
 * immediate children of each of its non-leaf members, read through the evaluator's schema reader.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.util.Iterator;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.collection.ListFactoryFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractListCalc;

/**
 * Collects the children of every non-leaf member in a set.
 *
 */
public class AllDescendantsSetParCalc
    extends AbstractListCalc {

    ListCalc listCalc;

    public AllDescendantsSetParCalc(
        Exp exp,
        ListCalc listCalc) {
        super(exp, new Calc[] {listCalc});
        this.listCalc = listCalc;
    }

    public IList evaluateList(Evaluator evaluator)
        throws OlapException
    {
    	IList arrayList = listCalc.evaluateList(evaluator);
        // An empty input set returns the shared EMPTY list without creating a new one.
        if (arrayList.isEmpty()) {
			return IMemberList.EMPTY;
		}
        IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
        Member m;
        for (Iterator it = arrayList.iterator(); it.hasNext();) {
			// Elements are cast to Member, so the set expression must yield members; any other
			// element type raises ClassCastException.
			m = (Member) it.next();
			// Leaf members add nothing, and a member listed twice contributes its children twice
			// because no de-duplication is done.
			if (!m.isLeaf()) {
				result.addList(evaluator.getSchemaReader().getMemberChildren(m));
			}
		}
        return result;
    }
}
