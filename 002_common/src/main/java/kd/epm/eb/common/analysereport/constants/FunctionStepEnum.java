/*
 * Defines the configuration steps of a report function, each with a name bridge and the form key
 * of that step's page. Their declaration order (MEMBERFILTER, SORTWAY, SHOWSETTING) is the step
 * order that after and getStepIndex compute from, so reordering the constants changes both.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum FunctionStepEnum {

	MEMBERFILTER(new MultiLangEnumBridge("成员过滤", "FunctionStepEnum_1", "epm-eb-common"), "eb_rptfunction_membfilter"),
	SORTWAY(new MultiLangEnumBridge("排序方式", "FunctionStepEnum_2", "epm-eb-common"), "eb_rptfunction_sortway"),
	SHOWSETTING(new MultiLangEnumBridge("显示编辑", "FunctionStepEnum_3", "epm-eb-common"), "eb_rptfunction_showset");

	/**
	 * 名称
	 */
	private MultiLangEnumBridge nameBridge;

	/**
	 * 步骤的表单名称
	 */
	private String formKey;

	/**
	 * 构造函数
	 * @param name
	 * @param formKey
	 */
	FunctionStepEnum(MultiLangEnumBridge name, String formKey) {
		this.formKey = formKey;
		this.nameBridge = name;
	}

	/**
	 * return formKey
	 *
	 * @return
	 */
	public String getFormKey() {
		return this.formKey;
	}

	/**
	 * return name
	 *
	 * @return
	 */
	public String getName() {
		return this.nameBridge.loadKDString();
	}

	/**
	 * 判断当前的步骤是否在参数步骤之后
	 *
	 * @param target
	 * @return
	 */
	public boolean after(FunctionStepEnum target) {
		if (target == null) {
			return false;
		}
		int sourceIndex = 0;
		int targetIndex = 0;
		int i = 0;
		// Records both positions in one pass over values(); for example SHOWSETTING.after(SORTWAY)
		// gives 2 > 1, true, and a step compared with itself gives false.
		for (FunctionStepEnum stepEnum : FunctionStepEnum.values()) {
			if (this == stepEnum) {
				sourceIndex = i;
			}
			if (target == stepEnum) {
				targetIndex = i;
			}
			i++;
		}
		return sourceIndex > targetIndex;
	}

	/**
	 * return stepIndex
	 *
	 * @return
	 */
	public int getStepIndex() {
		int i = 0;
		// Each constant is found in this loop, so the result is 0, 1 or 2 in declaration order.
		for (FunctionStepEnum stepEnum : FunctionStepEnum.values()) {
			if (stepEnum == this) {
				return i;
			}
			i++;
		}
		return i;
	}
}
