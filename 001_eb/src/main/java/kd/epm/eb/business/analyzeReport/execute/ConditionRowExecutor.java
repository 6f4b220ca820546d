/*
 * Evaluates one condition row of an analysis report and returns a ConditionResult with a success
 * flag. It reads a value from the dimension group named by each side of the row and compares them
 * using the row's compare sign. The right value type decides what the left value is checked
 * against: another dimension group, a fixed number, or a number that the difference or fluctuation
 * rate must meet. The last two cases also set the result text. setConditionRow must be called
 * before getResult or select, since both read conditionRow.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.analysereport.constants.ConditionCompareType;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;

/**
 * 条件行计算
 */
public class ConditionRowExecutor extends ConditionExecutor {


	/**
	 * This instance is shared by all instances and NumberFormat is not synchronized, so
	 * compareSubData formats with a clone of it.
	 */
	private static final NumberFormat decimalFormat = DecimalFormat.getInstance();


	private Condition conditionRow;

	public ConditionRowExecutor() {
	}

	@Override
	public void select(DatasetSelContext selContext) {
		select(conditionRow, selContext);
	}

	/**
	 * 对维度组提取的数据进行比较
	 * @return 比较结果
	 */
	private boolean compareDimGroupData(ConditionContext context) {
		//取出左右两侧维度组中的数据
		BigDecimal leftOlapVal = getDimGroupVal(true,context);
		BigDecimal rightOlapVal = getDimGroupVal(false,context);

		//与比较数据比较
		return compareVal(conditionRow.getCompareSign(), leftOlapVal, rightOlapVal);
	}

	/**
	 * 对维度组提取的数据和固定数比较
	 * @return 比较结果
	 */
	private boolean compareFixData(ConditionContext context) {
		//取出左边维度组中的数据
		BigDecimal leftOlapVal = getDimGroupVal(true,context);
		// The fixed number comes from getRightNumVal; the right dimension group is not read here.
		BigDecimal fixData = conditionRow.getRightNumVal();
		//与固定的数据比较
		return compareVal(conditionRow.getCompareSign(), leftOlapVal, fixData);
	}


	/**
	 * 差值与比较
	 * @return 比较结果
	 */
	private ConditionResult compareSubData(ConditionContext context) {

		//取出左右两侧维度组数据
		BigDecimal leftOlapVal = getDimGroupVal(true,context);
		BigDecimal rightOlapVal = getDimGroupVal(false,context);
		BigDecimal compareVal = conditionRow.getRightNumVal();

		//求维度组1 - 维度组2
		BigDecimal subData = leftOlapVal.subtract(rightOlapVal);

		ConditionResult result = new ConditionResult();
		// This is a default-locale NumberFormat, with grouping and at most three fraction digits.
		// For example left 150, right 100 and right number 30 with sign "1" give "50" and success,
		// since 50 > 30.
		String resultStr = ((NumberFormat) decimalFormat.clone()).format(subData);
		result.setResult(resultStr);

		//用比较符判断结果是否成功
		result.setSucceed(compareVal(conditionRow.getCompareSign(), subData, compareVal));
		return result;
	}

	/**
	 * 波动率计算
	 */
	private ConditionResult compareUpdateRate(ConditionContext context) {
		//取出左右两侧维度组数据
		BigDecimal leftOlapVal = getDimGroupVal(true,context);
		BigDecimal rightOlapVal = getDimGroupVal(false,context);
		//波动差值
		BigDecimal subData = leftOlapVal.subtract(rightOlapVal);
		BigDecimal compareVal = conditionRow.getRightNumVal();

		//计算波动差值与右侧数据的比例
		//如果右侧为0 结果也为0
		BigDecimal rate = (rightOlapVal.compareTo(BigDecimal.ZERO)==0) ?
				new BigDecimal("0.0000") :
				subData.divide(rightOlapVal,4,RoundingMode.HALF_UP).multiply(new BigDecimal("100"));

		ConditionResult result = new ConditionResult();
		String resultStr = rate.toString();
		// divide gives scale 4 and multiplying by 100 keeps it, so dropping the last two
		// characters leaves two decimals. For example left 120 and right 100 give 0.2000, then
		// 20.0000, shown as "20.00%". A zero right side gives "0.00%".
		resultStr = resultStr.substring(0,resultStr.length()-2) +"%";
		result.setResult(resultStr);

		//用比较符判断结果是否成功
		result.setSucceed(compareVal(conditionRow.getCompareSign(), rate, compareVal));
		return result;
	}

	private IDimGroupExecutor getDimGroupExecutor(Long groupId,ConditionContext context){

		IDimGroupExecutor executor = null;
		// A null or zero group id means that side has no dimension group.
		if(groupId != null && !groupId.equals(0L)){
			executor = (IDimGroupExecutor) context.getMemberGroupMap().get(groupId);
		}

		return executor;
	}

	private BigDecimal getDimGroupVal(boolean isLeft,ConditionContext context){
		// 取出维度组信息
		IDimGroupExecutor dimGroupExecutor = isLeft ? getDimGroupExecutor(conditionRow.getLeftVal(),context):getDimGroupExecutor(conditionRow.getRightVal(),context);
		BigDecimal olapVal = null;
		// A fresh context is built for each side. It carries the condition context's OLAP data,
		// page and function dimension members, model id and group map.
		if(dimGroupExecutor != null){
			// 数值不为null 取出数值
			DimGroupExecContext dimGroupExecContext = new DimGroupExecContext();
			dimGroupExecContext.setOlapData(context.getOlapData());
			dimGroupExecContext.setPageDimMembers(context.getPageDimMembers());
			dimGroupExecContext.setFunctionDimMembs(context.getFunctionDimMembers());
			dimGroupExecContext.setModelId(context.getModelCacheHelper().getModelobj().getId());
			dimGroupExecContext.setMemberGroupMap(context.getMemberGroupMap());

			olapVal = dimGroupExecutor.execute(dimGroupExecContext).getToCalculateResult();
		}

		// A missing group or a null calculated value counts as zero, so the later subtractions and
		// comparisons never receive null.
		if(olapVal == null){
			olapVal = BigDecimal.ZERO;
		}

		return olapVal;
	}

	/**
	 *
	 * @param compareSign
	 * 比较符
	 *       1：大于,2:小于,3:等于,4:大于等于,6:小于等于,7:不等于
	 *
	 * @param sourceData 源数据
	 * @param targetData 用来比较的目标数据
	 * @return 结果
	 */
	private boolean compareVal(String compareSign,BigDecimal sourceData,BigDecimal targetData){

		// compareTo ignores scale, so a rate of 20.0000 equals a target of 20. Sign "5" and any
		// other unlisted sign leave the result false.
		boolean result = false;
		//将源数据与目标数据数据比较
		int compareResult = sourceData.compareTo(targetData);

		//根据比较结果和比较符返回计算结果
		switch (compareSign){
			case "1":
				result = compareResult>0;
				break;
			case "2":
				result = compareResult<0;
				break;
			case "3":
				result = compareResult==0;
				break;

			case "4":
				result= compareResult>=0;
				break;

			case "6":
				result= compareResult<=0;
				break;

			case "7":
				result= compareResult!=0;
				break;
			default:
				break;
		}
		return  result;
	}


	@Override
	public ConditionResult getResult(ConditionContext context) {

		//比较符取值类型
		String compareValType = conditionRow.getRightValueType();
		//转为对应的枚举
		ConditionCompareType compareType = ConditionCompareType.getTypeByVal(compareValType);
		ConditionResult result;

		// FIXDATA and DIMGROUP keep whatever getFalseResult holds and only overwrite its success
		// flag. An unmatched type returns getFalseResult as it is.
		switch (compareType){

			case UPRATE:
				result = compareUpdateRate(context);
				break;
			case FIXDATA:
				//固定数比较时，结果数据不展示
				result = getFalseResult();
				result.setSucceed(compareFixData(context));
				break;
			case SUBDATA:
				result = compareSubData(context);
				break;

			case DIMGROUP:
				//结果数据不展示
				result = getFalseResult();
				result.setSucceed(compareDimGroupData(context));
				break;
			default:
				result = getFalseResult();
				break;
		}

		return result;
	}

	public Condition getConditionRow() {
		return conditionRow;
	}

	public void setConditionRow(Condition conditionRow) {
		this.conditionRow = conditionRow;
	}

	/**
	 * Prints the sign, a dash and the condition row as JSON, for example "ConditionRow-{...}", or
	 * just "ConditionRow-" when no row is set.
	 */
	@Override
	public String toString() {
		return  getSign() + "-" + (this.conditionRow == null ? "" : SerializationUtils.toJsonString(this.conditionRow));
	}
}
