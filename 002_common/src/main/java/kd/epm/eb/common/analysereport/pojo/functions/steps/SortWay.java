/*
 * Configuration for the sort step. It holds a sort way stored as a SortWayEnum value string, the
 * dimension-group ID used as the sort key, and an optional judge condition for condition-based
 * ascending or descending order. It reports the SORTWAY step type, adds its referenced IDs to a
 * VarQuoteInfo, and validates the combination.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.constants.SortWayEnum;
import kd.epm.eb.common.analysereport.jsonutil.SortAccordDeserializer;
import kd.epm.eb.common.analysereport.jsonutil.SortAccordSerializer;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.utils.IDUtils;

/**
 *　排序条件
 */
@JsonTypeName("SortWay")
public class SortWay extends FunctionStepData {

	private static final long serialVersionUID = 8630017446318042793L;

	/**
	 * {@link SortWayEnum}
	 */
	private String sortWay;
	/**
	 * Jackson converts the sort key through SortAccordSerializer and SortAccordDeserializer.
	 */
	@JsonDeserialize(using = SortAccordDeserializer.class)
	@JsonSerialize(using = SortAccordSerializer.class)
	private Long sortAccord;// 排序依据 即维度分组ID
	private JudgeCondition sortJudgeCondition;// 条件判断升降序

	public String getSortWay() {
		return sortWay;
	}

	public void setSortWay(String sortWay) {
		this.sortWay = sortWay;
	}

	public Long getSortAccord() {
		return sortAccord;
	}

	public void setSortAccord(Long sortAccord) {
		this.sortAccord = sortAccord;
	}

	public JudgeCondition getSortCondition() {
		return sortJudgeCondition;
	}

	public void setSortCondition(JudgeCondition sortJudgeCondition) {
		this.sortJudgeCondition = sortJudgeCondition;
	}

	@Override
	@JSONField(serialize = false, deserialize = false)
	public FunctionStepEnum getStepType() {
		return FunctionStepEnum.SORTWAY;
	}

	@Override
	public void selectQuote(VarQuoteInfo quoteInfo) {
		// The group ID is added only when IDUtils treats it as non-empty. The condition, when
		// present, then adds its own references.
		if (IDUtils.isNotEmptyLong(sortAccord)) {
			quoteInfo.addDimGroupId(sortAccord);
		}

		if (sortJudgeCondition != null) {
			sortJudgeCondition.selectQuote(quoteInfo);
		}
	}

	@Override
	public void check(CheckResult checkResult) {
		SortWayEnum sortWayEnum = SortWayEnum.getSortWayByVal(getSortWay());

		// Every sort way other than NULL needs a sort key.
		if (SortWayEnum.NULL != sortWayEnum && IDUtils.isNull(getSortAccord())) {
			checkResult.addErrorInfo(ResManager.loadKDString("排序依据字段未填", "SortWay_1", "epm-eb-common"));
		}

		JudgeCondition sortCondition = getSortCondition();
		// The two condition-based ways also need a condition with at least one entry. Example:
		// CONDITIONUP with no key and no condition adds two errors.
		if ((SortWayEnum.CONDITIONDOWN == sortWayEnum
			|| SortWayEnum.CONDITIONUP == sortWayEnum)
			&& (sortCondition == null || getSortCondition().getConditionList().isEmpty())) {
			checkResult.addErrorInfo(ResManager.loadKDString("条件判断升降序分录不能为空", "SortWay_2", "epm-eb-common"));
		}

		// The condition's own check runs whenever one is present, whatever the sort way. Errors
		// accumulate in checkResult rather than stopping at the first.
		if (sortCondition != null) {
			sortCondition.check(checkResult);
		}
	}
}
