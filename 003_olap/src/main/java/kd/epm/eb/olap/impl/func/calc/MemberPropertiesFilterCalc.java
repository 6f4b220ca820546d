/*
 * MDX set filter that keeps the members of a set whose numeric value under a member expression
 * equals a compared value. It never evaluates the boolean calc as a whole; it takes that calc's
 * first two child calcs, using the first as the per-member expression and the second as the
 * comparison value, and compares them with its own numeric equality rule.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.collection.ListFactoryFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.BooleanCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractListCalc;
import kd.epm.eb.algo.olap.mdx.type.MemberType;
import kd.epm.eb.algo.olap.mdx.type.SetType;
import kd.epm.eb.algo.olap.util.Util;

public class MemberPropertiesFilterCalc extends AbstractListCalc {

	private ListCalc listCalc;
	private BooleanCalc calc;
	private static final int BOOLEAN_CALC_PARAM_SIZE = 2;

	public MemberPropertiesFilterCalc(Exp exp, ListCalc listCalc, BooleanCalc calc) {
		super(exp, new Calc[] { listCalc, calc });
		this.listCalc = listCalc;
		this.calc = calc;
	}

	@Override
	public IList evaluateList(Evaluator evaluator) throws OlapException {
		IList result = ListFactoryFactory.getListFactory().createArrayList();
		Calc[] calcArray = calc.getCalcs();
		// With fewer than two child calcs there is nothing to compare, so an empty list is
		// returned.
		if (calcArray == null || calcArray.length < BOOLEAN_CALC_PARAM_SIZE) {
			return result;
		}

		Calc memberCalc = calcArray[0];
		Calc valueCalc = calcArray[1];
		// The comparison value is evaluated once in the caller's context, before the loop.
		Object value = valueCalc.evaluate(evaluator);

		// One pushed evaluator is reused, each member set as its context in turn, leaving the
		// caller's evaluator context as it was.
		Evaluator memberEvaluator = evaluator.push();

		SetType type = (SetType) listCalc.getType();
		// Sets whose elements are not members yield an empty result.
		if (type.getElementType() instanceof MemberType) {
			// keep the members whose evaluated value equals the compared value
			IList members = listCalc.evaluateList(evaluator);
			for (Iterator iterator = members.iterator(); iterator.hasNext();) {
				Member member = (Member) iterator.next();
				memberEvaluator.setContext(member);
				Object memberValue = memberCalc.evaluate(memberEvaluator);
				if (evaluateBoolean(evaluateBigDecimal(memberEvaluator, memberValue),
						evaluateBigDecimal(evaluator, value))) {
					result.add(member);
				}
			}
		}
		return result;
	}

	public BigDecimal evaluateBigDecimal(Evaluator evaluator, Object value) throws OlapException {
		if (value == null) {
			return null;
		}
		// A member result is resolved to the cell value at that member by pushing it onto the
		// evaluator and evaluating the current cell.
		if (value instanceof Member) {
			Member m = (Member) value;
			evaluator = evaluator.push(m);
			value = evaluator.evaluateCurrent();
		}
		if (value instanceof Number) {
			Number n = (Number) value;
			return Util.toBigDecimal(n);
		}
		// Non-numeric values raise an OlapException naming this calc's MDX.
		throw new OlapException("Can't convert " + exp.toMdx() + " to Number.");
	}

	public boolean evaluateBoolean(BigDecimal memberValue, BigDecimal value) throws OlapException {
		// Two nulls count as equal, a single null does not, and either value being -1 makes the
		// result false, so 5 equals 5.0 but -1 never equals -1.
		if (null == memberValue && null == value) {
			return true;
		} else if (null == memberValue || null == value) {
			return false;
		} else {
			BigDecimal bigDecimal = new BigDecimal("-1");
			if (memberValue.compareTo(bigDecimal) == 0 || value.compareTo(bigDecimal) == 0) {
				return false;
			}
			return memberValue.compareTo(value) == 0;
		}
	}
}
