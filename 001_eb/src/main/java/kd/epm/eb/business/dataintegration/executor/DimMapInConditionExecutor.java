/*
 * Matches when the row value is in the field number set, which is read afresh on every check.
 */
package kd.epm.eb.business.dataintegration.executor;

import java.util.Set;

public class DimMapInConditionExecutor extends DimMapConditionExecutor {

	public DimMapInConditionExecutor(String fieldKey, Set<String> fieldNumberSet) {
		super(fieldKey, fieldNumberSet);
	}

	@Override
	protected boolean checkVal(String fieldVal) {
		return getFieldNumberSet().contains(fieldVal);
	}
}
