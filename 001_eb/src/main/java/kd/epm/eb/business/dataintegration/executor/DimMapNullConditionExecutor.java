/*
 * Matches when the row value is empty according to StringUtils.isEmpty. The field number set plays
 * no part in the test.
 */
package kd.epm.eb.business.dataintegration.executor;

import java.util.Set;

import kd.epm.eb.common.utils.StringUtils;

public class DimMapNullConditionExecutor extends DimMapConditionExecutor {
	public DimMapNullConditionExecutor(String fieldKey, Set<String> fieldNumberSet) {
		super(fieldKey, fieldNumberSet);
	}

	@Override
	protected boolean checkVal(String fieldVal) {
		return StringUtils.isEmpty(fieldVal);
	}
}
