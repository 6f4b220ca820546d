/*
 * Holds a formula value with a numeric type code that setV keeps in step: 1 for null or a Number,
 * 2 for a String, 3 for a Date, -1 otherwise. setError and setNoPermError bypass that mapping and
 * store a message with code -1 or -2.
 */
package kd.epm.eb.common.formula;

import java.util.Date;

import kd.epm.eb.common.ebcommon.common.enums.PermEnum;

public class FormulaResult {

	private Object v;
	private int type;

	public FormulaResult(Object v) {
		setV(v);
	}
	
	public FormulaResult() {
	}

	public Object getV() {
		return v;
	}

	public int getType() {
		return type;
	}

	/**
	 * Final because the constructor calls it.
	 */
	public final void setV(Object v) {
		this.v = v;
		updateType();
	}

	private void updateType() {
		if (v == null) {
			type = 1;
		} else if (v instanceof String) {
			type = 2;
		} else if (v instanceof Number) {
			type = 1;
		} else if (v instanceof Date) {
			type = 3;
		} else {
			type = -1;
		}
	}

	public static FormulaResult newErrorResult(String errorInfo) {
		FormulaResult formulaResult = new FormulaResult();
		formulaResult.setError(errorInfo);
		return formulaResult;
	}
	
	public void setNoPermError(String memberStr){
		this.v = memberStr + PermEnum.NOPERM.getName();
		this.type = -2;
	}
	
	public void setError(String errorInfo){
		this.v = errorInfo;
		this.type = -1;
	}
	
}
