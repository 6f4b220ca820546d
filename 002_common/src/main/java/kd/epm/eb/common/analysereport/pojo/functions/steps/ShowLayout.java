/*
 * Configuration for the output-layout step. It holds the detail count, the show and fill ways, the
 * ordered FieldLayout entries, and maps of page-dimension members and member-type variable values.
 * It reports itself as the SHOWSETTING step, collects the IDs its fields refer to, and validates
 * the amount and each row.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 页面布局配置
 */
@JsonTypeName("ShowLayout")
public class ShowLayout extends FunctionStepData {

	private static final long serialVersionUID = 3276247496279347329L;

	private int showAmount;// 输出明细数量
	private String showWay;// 输出方式
	private String fillWay;// 填充顺序
	private String fillWayText;// 填充顺序文本

	private List<FieldLayout> fieldLayoutList;

	/**
	 * 页面维度成员变量值
	 */
	private Map<String, Long> pageDimMembers = new HashMap<>(16);

	// 成员类型的维度变量值
	private Map<Long, Long> memberVarValMap = new HashMap<>(16);

	public int getShowAmount() {
		return showAmount;
	}

	public void setShowAmount(int showAmount) {
		this.showAmount = showAmount;
	}

	public String getShowWay() {
		return showWay;
	}

	public void setShowWay(String showWay) {
		this.showWay = showWay;
	}

	public String getFillWay() {
		return fillWay;
	}

	public void setFillWay(String fillWay) {
		this.fillWay = fillWay;
	}

	public List<FieldLayout> getFieldLayoutList() {
		if (fieldLayoutList == null) {
			fieldLayoutList = new ArrayList<>(16);
		}
		return fieldLayoutList;
	}

	public void setFieldLayoutList(List<FieldLayout> fieldLayoutList) {
		this.fieldLayoutList = fieldLayoutList;
	}

	@Override
	@JSONField(serialize = false, deserialize = false)
	public FunctionStepEnum getStepType() {
		// Excluded from fastjson, so this constant is not read or written as data.
		return FunctionStepEnum.SHOWSETTING;
	}

	public String getFillWayText() {
		return fillWayText;
	}

	public void setFillWayText(String fillWayText) {
		this.fillWayText = fillWayText;
	}

	@Override
	public void selectQuote(VarQuoteInfo quoteInfo) {

		// The getter creates an empty list if none is set. Only dimension-group and condition
		// fields contribute IDs; text and other field types are skipped.
		getFieldLayoutList().forEach(fieldLayout -> {

			if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldLayout.getFieldType())) {
				quoteInfo.addDimGroupId(IDUtils.toLong(fieldLayout.getShowField()));
			} else if (FieldTypeEnum.CONDITION.getValue().equals(fieldLayout.getFieldType())) {
				quoteInfo.addConditionId(IDUtils.toLong(fieldLayout.getShowField()));
			}
		});

	}

	/**
	 * Both maps exist from construction and have no setters, so callers change them through the
	 * returned maps or through addPageDimMember.
	 */
	public Map<String, Long> getPageDimMembers() {
		return pageDimMembers;
	}

	public Map<Long, Long> getMemberVarValMap() {
		return memberVarValMap;
	}

	public void addPageDimMember(String dimNum, Long memberId) {
		// A second member for the same dimension number replaces the first.
		pageDimMembers.put(dimNum, memberId);
	}

	@Override
	public void check(CheckResult checkResult) {

		int showAmount = getShowAmount();
		// The allowed range is 1 to 100 inclusive. A value of 0 or 101 adds one range error and
		// skips all row checks.
		if (showAmount >= 1 && showAmount <= 100) {

			List<FieldLayout> fieldLayoutList = getFieldLayoutList();

			// Row numbers start at 1 and advance for every entry, including rows that pass, so a
			// message names the entry's position. Text rows may leave the shown field empty.
			int rowIndex = 1;
			for (FieldLayout fieldLayout : fieldLayoutList) {
				if (StringUtils.isEmpty(fieldLayout.getShowField())
						&& !FieldTypeEnum.TEXT.getValue().equals(fieldLayout.getFieldType())) {

					checkResult.addErrorInfo(ResManager.loadResFormat("‘显示内容’第%1行分录‘显示字段’未填",
							"ShowLayout_1", "epm-eb-common", rowIndex));

				}

				rowIndex++;
			}
		} else {

			checkResult.addErrorInfo(ResManager.loadKDString("显示次序超出数值范围[1,100]", "ShowLayout_2", "epm-eb-common"));
		}
	}
}
