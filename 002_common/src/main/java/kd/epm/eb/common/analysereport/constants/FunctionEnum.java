/*
 * Describes report functions. ORDER is the only one; it has three configuration steps, in order
 * member filter, sort way, show setting, plus a name and a description that are both loaded from
 * their bridges each time they are read.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum FunctionEnum {

	ORDER(new FunctionStepEnum[]{FunctionStepEnum.MEMBERFILTER, FunctionStepEnum.SORTWAY, FunctionStepEnum.SHOWSETTING},
			new MultiLangEnumBridge("ORDER函数", "FunctionEnum_1", "epm-eb-common"),
			new MultiLangEnumBridge("在选定的成员范围内进行排序配置，支持条件过滤掉不需要排序的成员。", "FunctionEnum_3", "epm-eb-common"));

	/**
	 * 配置步骤
	 */
	private FunctionStepEnum[] steps;

	/**
	 * 函数名称
	 */
	private MultiLangEnumBridge nameBridge;

	/**
	 * 函数说明
	 */
	private MultiLangEnumBridge specificationBridge;

	/**
	 * 初始化方法
	 * @param steps
	 * @param name
	 * @param specification
	 */
	FunctionEnum(FunctionStepEnum[] steps, MultiLangEnumBridge name, MultiLangEnumBridge specification) {
		this.steps = steps;
		this.nameBridge = name;
		this.specificationBridge = specification;
	}

	/**
	 * return steps
	 *
	 * @return
	 */
	public FunctionStepEnum[] getSteps() {
		// Returns the constant's own array; writing into it changes the steps for every caller.
		return this.steps;
	}

	/**
	 * return specification
	 *
	 * @return
	 */
	public String getSpecification() {
		return this.specificationBridge.loadKDString();
	}

	/**
	 * return name
	 *
	 * @return
	 */
	public String getName() {
		return this.nameBridge.loadKDString();
	}

	public static FunctionEnum getFunctionEnumByFullName(String fullName) {
		for (FunctionEnum functionEnum : FunctionEnum.values()) {
			// Matches the constant's declared name such as "ORDER", case-sensitively, not the
			// display text; null or no match gives null.
			if (functionEnum.name().equals(fullName)) {
				return functionEnum;
			}
		}
		return null;
	}
}
