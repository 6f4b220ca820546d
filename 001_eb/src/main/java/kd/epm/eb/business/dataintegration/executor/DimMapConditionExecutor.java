/*
 * Base for conditions that test one field of a data row against a set of dimension numbers.
 * getResult accepts only a ConditionExecContext. It reads the field value from that context's row
 * through EASDataIntegrationUtil, passes it to the subclass's checkVal(String), and flips the
 * outcome when rollback is set.
 */
package kd.epm.eb.business.dataintegration.executor;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.execute.ConditionExecutor;
import kd.epm.eb.business.dataintegration.entity.context.ConditionExecContext;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;

public abstract class DimMapConditionExecutor extends ConditionExecutor{

	/**
	 * 维度映射条件KEY
	 */
	private String fieldKey;

	/**
	 * 维度编码
	 */
	private Set<String> fieldNumberSet;

	/**
	 * 结果是否反转
	 */
	private boolean rollback;

	public DimMapConditionExecutor(String fieldKey, Set<String> fieldNumberSet) {
		// A null number set is replaced by an empty one, so subclasses can call getFieldNumberSet
		// without a null check. setFieldNumberSet does not apply this replacement.
		if (fieldNumberSet == null) {
			fieldNumberSet = new HashSet<>(1);
		}
		this.fieldKey = fieldKey;
		this.fieldNumberSet = fieldNumberSet;
	}

	private boolean checkVal(ConditionExecContext context) {
		boolean result = false;

		// With no field key the result stays false and rollback is not applied, so a reversed
		// condition without a key still fails.
		if (fieldKey != null) {
			String fieldVal = EASDataIntegrationUtil.getGlValOnRow(context.getRowData(), fieldKey, context.getFieldKeyMap());

			result = checkVal(fieldVal);

			if (this.rollback) {
				result = !result;
			}
		}

		return result;
	}


	protected abstract boolean checkVal(String fieldVal);

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public Set<String> getFieldNumberSet() {
		return fieldNumberSet;
	}

	public void setFieldNumberSet(Set<String> fieldNumberSet) {
		this.fieldNumberSet = fieldNumberSet;
	}

	@Override
	public ConditionResult getResult(ConditionContext context) {
		ConditionResult result = new ConditionResult();

		// For any other context type, setSucceed is never called on the new result.
		if (context instanceof ConditionExecContext) {
			ConditionExecContext execContext = (ConditionExecContext) context;

			result.setSucceed(checkVal(execContext));
		}

		return result;
	}

	public boolean isRollback() {
		return rollback;
	}

	public void setRollback(boolean rollback) {
		this.rollback = rollback;
	}

	@Override
	public String toString() {
		return getSign() + ":{key:" + fieldKey + ",numSet:" + fieldNumberSet + ",rb:" + rollback + "}";
	}
}
