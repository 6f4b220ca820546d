/*
 * Base node of a binary condition tree. select visits the left child and then the right, skipping
 * nulls, and toString renders the node as "(left Sign right)". Its own getResult reports the
 * default result with success true, and ConditionRowExecutor overrides it.
 */
package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;

/**
 * 条件 计算
 *
 */
public class ConditionExecutor implements IConditionExecutor{


	protected IConditionExecutor left;
	protected IConditionExecutor right;

	@Override
	public ConditionResult getResult(ConditionContext context) {
		//第一个是默认成功的
		return getDefaultResult(true);
	}

	public void setLeft(IConditionExecutor left) {
		this.left = left;
	}

	public void setRight(IConditionExecutor right) {
		this.right = right;
	}

	@Override
	public void select(DatasetSelContext selContext) {

		if(left != null){
			left.select(selContext);
		}
		if(right != null){
			right.select(selContext);
		}
	}

	@Override
	public String toString() {

		String leftStr = left == null ? "" : left.toString();
		String rightStr = right == null ? "" : right.toString();

		return "(" + leftStr + " " + getSign() + " " + rightStr + ")";
	}

	/**
	 * Here the sign is "Condition", so a node with no children prints "( Condition )".
	 * ConditionRowExecutor gets "ConditionRow".
	 */
	protected String getSign(){

		//用类名替代好了
		return this.getClass().getSimpleName().replace("Executor","");
	}
}
