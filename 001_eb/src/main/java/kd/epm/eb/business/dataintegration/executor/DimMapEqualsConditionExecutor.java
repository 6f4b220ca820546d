/*
 * Matches when the row value equals singleVal, the first element the number set's iterator yields
 * at construction. Later setFieldNumberSet calls do not change singleVal.
 */
package kd.epm.eb.business.dataintegration.executor;

import java.util.Set;

public class DimMapEqualsConditionExecutor  extends DimMapConditionExecutor {

	/**
	 * 单值val
	 */
	private String singleVal;

	public DimMapEqualsConditionExecutor(String fieldKey, Set<String> fieldNumberSet) {
		super(fieldKey, fieldNumberSet);

		if (fieldNumberSet != null && fieldNumberSet.size() > 0) {
			singleVal = fieldNumberSet.iterator().next();
		}
	}

	@Override
	protected boolean checkVal(String fieldVal) {
		return fieldVal != null && fieldVal.equals(singleVal);
	}
}
