/*
 * Describes the five column-configuration properties: hide, read-only, read-write, aggregate and
 * summary-row display. Each carries a localized label, a property-type key, a value string, a row
 * index and a default flag. Lookups convert a localized label or a value string back into a value
 * or a constant.
 */
package kd.epm.eb.common.applyTemplate.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.StringUtils;

public enum ColCfgPropEnum {


	/**
	 * 隐藏，只读,读写,是否聚合，合计行显示
	 */
	HIDE(getHideDesc(), ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), ColCfgPropTypeEnum.EDIT_TYPE.getKey(), "hide", 1, false),
	/**
	 * Every constant passes the same ColCfgPresetFieldsEnum.EDIT_TYPE key as its name. The three
	 * edit modes share the EDIT_TYPE type, while aggregate and summaryDisplay each get their own
	 * type. READONLY is the only default.
	 */
	READONLY(getReadOnlyDesc(), ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), ColCfgPropTypeEnum.EDIT_TYPE.getKey(), "readOnly", 2, true),
	WRITE(getWriteDesc(), ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), ColCfgPropTypeEnum.EDIT_TYPE.getKey(), "write", 3, false),
	AGGREGATE(getAggregateDesc(), ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), ColCfgPropTypeEnum.AGGREGATE.getKey(), "aggregate", 4, false),
	SUMMARYDISPLAY(getSummaryDisplayDesc(), ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), ColCfgPropTypeEnum.SUMMARYDISPLAY.getKey() , "summaryDisplay", 5, false);

	private final MultiLangEnumBridge desc;
	private final String name;
	private final String type;
	private final String value;
	private final boolean isDefault;
	private final Integer rowIndex;


	/**
	 * rowIndex comes before isDefault in the parameters. So HIDE's trailing "1, false" means row
	 * index 1 and not a default.
	 */
	ColCfgPropEnum(MultiLangEnumBridge desc, String name,String type, String value, Integer rowIndex, boolean isDefault) {

		this.desc = desc;
		this.name = name;
		this.type = type;
		this.value = value;
		this.isDefault = isDefault;
		this.rowIndex = rowIndex;
	}

	public String getType() {

		return type;
	}

	public String getDesc() {
		return this.desc.loadKDString();
	}

	public String getValue() {
		return value;
	}

	/**
	 * getKey returns the name field, which holds the same preset key for all five constants.
	 */
	public String getKey() {
		return name;
	}


	public boolean getDefault() {
		return isDefault;
	}


	public Integer getRowIndex() {
		return this.rowIndex;
	}

	public static MultiLangEnumBridge getHideDesc() {
		return new MultiLangEnumBridge("隐藏", "EditTypeEnum_0", "epm-eb-common");
	}

	public static MultiLangEnumBridge getReadOnlyDesc() {
		return new MultiLangEnumBridge("只读", "EditTypeEnum_1", "epm-eb-common");
	}

	public static MultiLangEnumBridge getWriteDesc() {
		return new MultiLangEnumBridge("读写", "EditTypeEnum_2", "epm-eb-common");
	}

	public static MultiLangEnumBridge getAggregateDesc() {
		return new MultiLangEnumBridge("是否聚合", "EditTypeEnum_3", "epm-eb-common");
	}

	public static MultiLangEnumBridge getSummaryDisplayDesc() {
		return new MultiLangEnumBridge("合计行显示", "EditTypeEnum_4", "epm-eb-common");
	}

	/**
	 * The comparison is against each constant's loaded localized label, so the match depends on
	 * the current language. A string equal to READONLY's label returns "readOnly", and no match
	 * returns "".
	 */
	public static String getValueByDesc(String desc) {
		for (ColCfgPropEnum value: ColCfgPropEnum.values()) {
			if (StringUtils.equals(value.getDesc(), desc)) {
				return value.getValue();
			}
		}
		return "";
	}

	/**
	 * Unlike the other lookups, this returns null when no value matches, so callers must check for
	 * null before using the result. For example, "write" returns WRITE.
	 */
	public static ColCfgPropEnum getEnumByValue(String value) {
		for (ColCfgPropEnum colCfgPropEnum:ColCfgPropEnum.values()){
			if (StringUtils.equals(colCfgPropEnum.getValue(),value)){
				return colCfgPropEnum;
			}
		}
		return null;
	}
}
