/*
 * MDX member calculation that picks one member from a set: the member whose name sorts last, found
 * by sorting the set's members in descending name order. An empty set falls back to the not-calc
 * null member of the hierarchy of the dimension's current context member.
 */
package kd.epm.eb.olap.impl.func.calc;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.collection.ListFactoryFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.DimensionCalc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.epm.eb.algo.olap.util.ObjectComparator;

/**
 * FirstDescendant函数支持集合参数的表达式
 *
 */
public class FirstDescendantSetParCalc
    extends AbstractMemberCalc {

    ListCalc listCalc;
    /**
     * Evaluated only when the set is empty, to choose which dimension's context member supplies
     * the fallback.
     */
    DimensionCalc dimensionCalc;
    public FirstDescendantSetParCalc(
        Exp exp,
        ListCalc listCalc,
        DimensionCalc dimensionCalc)
    {
        super(exp, new Calc[] {listCalc});
        this.listCalc = listCalc;
        this.dimensionCalc = dimensionCalc;
    }

    public Member evaluateMember(Evaluator evaluator) throws OlapException {
    	IList list = listCalc.evaluateList(evaluator);
        if (list.isEmpty()) {
			Dimension dimension = dimensionCalc.evaluateDimension(evaluator);
			Member member = evaluator.getContext(dimension);
			Member notCalcNullMember = member.getHierarchy().getNotCalcNullMember();
			return notCalcNullMember;
        }
        // Sorting is done on this new list rather than on the list the child calc returned.
        IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
    	result.addList(list);
    	
    	// sort by name, descending
    	result.sort(new ObjectComparator(){
			public int compare(Object o1, Object o2) throws OlapException {
				Member m1 = (Member)o1;
				Member m2 = (Member)o2;
				// Swapping the arguments to String.compareTo gives descending order: names "A1"
				// and "B2" sort as B2, A1, so B2 is returned.
				return m2.getName().compareTo(m1.getName());
			}
    	});
        return (Member)result.getFirst();
    }
}
