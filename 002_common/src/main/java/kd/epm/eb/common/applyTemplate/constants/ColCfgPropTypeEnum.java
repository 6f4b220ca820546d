/*
 * Names the three kinds of column-configuration property (edit type, aggregate, summary-row
 * display), each with a key and localized labels. ColCfgPropEnum refers to these keys as the type
 * of each property.
 */
package kd.epm.eb.common.applyTemplate.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.StringUtils;

public enum ColCfgPropTypeEnum {


	/**
	 * 编辑属性/ 是否聚合/ 合计行显示
	 */
	EDIT_TYPE(getEditTypeDesc(), "edittype", getEditTypeDesc()),
	/**
	 * These two keys equal the value strings of the matching ColCfgPropEnum constants, while
	 * EDIT_TYPE's key "edittype" matches none of them.
	 */
	AGGREGATE(getAggregateDesc(), "aggregate", getAggregateDesc()),
	SUMMARYDISPLAY(getSummaryDisplayDesc(), "summaryDisplay", getSummaryDisplayDesc());

	private MultiLangEnumBridge desc;
	private String key;
	private MultiLangEnumBridge name;

	ColCfgPropTypeEnum(MultiLangEnumBridge desc, String key, MultiLangEnumBridge name) {

		this.desc = desc;
		this.key = key;
		this.name = name;
	}

	public String getDesc() {

		return desc.loadKDString();
	}

	public String getKey() {

		return key;
	}

	public String getName() {

		return name.loadKDString();
	}

	private static MultiLangEnumBridge getEditTypeDesc() {

		return new MultiLangEnumBridge("编辑属性", "ColCfgPropTypeEnum_01", "epm-eb-common");
	}


	private static MultiLangEnumBridge getAggregateDesc() {

		return new MultiLangEnumBridge("是否聚合", "ColCfgPropTypeEnum_02", "epm-eb-common");
	}

	private static MultiLangEnumBridge getSummaryDisplayDesc() {

		return new MultiLangEnumBridge("合计行显示", "ColCfgPropTypeEnum_03", "epm-eb-common");
	}

	/**
	 * This checks the given key against ColCfgPresetFieldsEnum keys, not against this enum's keys.
	 * It returns true at the first match and false when nothing matches.
	 */
	public static boolean isPresetField(String key) {

		ColCfgPresetFieldsEnum[] values = ColCfgPresetFieldsEnum.values();
		for (ColCfgPresetFieldsEnum value: values) {
			if (StringUtils.equals(value.getKey(), key)) {
				return true;
			}
		}
		return false;
	}

}
