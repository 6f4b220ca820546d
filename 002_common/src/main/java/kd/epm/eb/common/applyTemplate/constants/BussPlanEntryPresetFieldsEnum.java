/*
 * Lists the fixed columns of the business-plan entry grid. Each column has a localized description
 * and name, a short key, a grid column key, a default value and a field type. isPresetField lets
 * callers tell these built-in columns apart from user-configured ones by their short key.
 */
package kd.epm.eb.common.applyTemplate.constants;

import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.StringUtils;

public enum BussPlanEntryPresetFieldsEnum {


	/**
	 * Every colKey here equals BUSINESS_ENTRY_COL_PREFIX followed by the key. Only STATUS carries
	 * a non-empty default, the disabled status code, and it is typed Boolean. The other four
	 * default to "".
	 */
	MAINBUDGETINFO(getMainBudgetInfoDesc(), "mainbudgetinfo", "entryentity_businessplan_mainbudgetinfo", getMainBudgetInfoDesc(), "", FieldTypeEnum.TextField),
	BUSINESSPLANSHEET(getBusinessPlanSheetDesc(), "businessplansheet", "entryentity_businessplan_businessplansheet", getBusinessPlanSheetDesc(), "", FieldTypeEnum.TextField),
	STATUS(getStatusDesc(), "status", "entryentity_businessplan_status", getStatusDesc(), StatusEnum.DISABLE.getCode(), FieldTypeEnum.Boolean),
	MODIFIER(getModifier(), "modifier", "entryentity_businessplan_modifier", getModifier(), "", FieldTypeEnum.BaseDataField),
	MODIFY_DATE(getModifyDateDesc(), "modifydate", "entryentity_businessplan_modifydate", getModifyDateDesc(), "", FieldTypeEnum.TextField);

	/**
	 * These fields are not final, but the shown code assigns them only in the constructor.
	 */
	private MultiLangEnumBridge desc;
	private String key;
	private String colKey;
	private MultiLangEnumBridge name;
	private String defaultValue;
	private FieldTypeEnum fieldTypeEnum;


	/**
	 * Each call builds a new bridge. Every constant therefore gets two separate bridge instances
	 * with the same resource id, one for desc and one for name.
	 */
	private static MultiLangEnumBridge getMainBudgetInfoDesc() {

		return new MultiLangEnumBridge("主表预算信息", "BussPlanEntryPresetFieldsEnum_04", "epm-eb-common");
	}

	private static MultiLangEnumBridge getBusinessPlanSheetDesc() {

		return new MultiLangEnumBridge("业务计划表", "BussPlanEntryPresetFieldsEnum_05", "epm-eb-common");
	}

	private static MultiLangEnumBridge getStatusDesc() {

		return new MultiLangEnumBridge("状态", "BussPlanEntryPresetFieldsEnum_01", "epm-eb-common");
	}

	private static MultiLangEnumBridge getModifyDateDesc() {

		return new MultiLangEnumBridge("最后修改时间", "BussPlanEntryPresetFieldsEnum_02", "epm-eb-common");
	}

	private static MultiLangEnumBridge getModifier() {

		return new MultiLangEnumBridge("最后修改人", "BussPlanEntryPresetFieldsEnum_03", "epm-eb-common");
	}

	BussPlanEntryPresetFieldsEnum(MultiLangEnumBridge desc, String key, String colKey, MultiLangEnumBridge name, String defaultValue, FieldTypeEnum fieldTypeEnum) {

		this.desc = desc;
		this.key = key;
		this.colKey = colKey;
		this.name = name;
		this.defaultValue = defaultValue;
		this.fieldTypeEnum = fieldTypeEnum;
	}

	/**
	 * The localized text is loaded when this is called, so the result follows the language in
	 * effect at that moment.
	 */
	public String getDesc() {

		return desc.loadKDString();
	}

	public String getKey() {

		return key;
	}

	public String getName() {

		return name.loadKDString();
	}

	public String getDefaultValue() {

		return defaultValue;
	}

	public String getColKey() {

		return colKey;
	}

	public FieldTypeEnum getFieldTypeEnum() {

		return fieldTypeEnum;
	}

	/**
	 * This matches against the short key only. "status" returns true, but the column key
	 * "entryentity_businessplan_status" returns false.
	 */
	public static boolean isPresetField(String key) {

		BussPlanEntryPresetFieldsEnum[] values = values();
		for (BussPlanEntryPresetFieldsEnum value: values) {
			if (StringUtils.equals(value.getKey(), key)) {
				return true;
			}

		}
		return false;
	}
}
