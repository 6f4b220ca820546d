/*
 * Holds setting values for one source type: an object id, a business field with a flag for using
 * several of them, a reference business field, and an array of filter field names.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

public class EasSysSetting extends SysSettingInfo {

	/**
	 * 成本对象
	 */
	private Long obj;

	/**
	 * 业务字段
	 */
	private String bizField;

	private boolean useMulBizField;

	private String refBizField;

	private String[] filterFields;

	public Long getObj() {
		return obj;
	}

	public void setObj(Long obj) {
		this.obj = obj;
	}

	public String getBizField() {
		return bizField;
	}

	public void setBizField(String bizField) {
		this.bizField = bizField;
	}

	public String getRefBizField() {
		return refBizField;
	}

	public void setRefBizField(String refBizField) {
		this.refBizField = refBizField;
	}

	public boolean isUseMulBizField() {
		return useMulBizField;
	}

	public void setUseMulBizField(boolean useMulBizField) {
		this.useMulBizField = useMulBizField;
	}

	/**
	 * The reference value here is the reference business field key itself, and the object id plays
	 * no part in it.
	 */
	@Override
	public String findRefFieldVal() {
		return refBizField;
	}

	public String[] getFilterFields() {
		return filterFields;
	}

	public void setFilterFields(String[] filterFields) {
		this.filterFields = filterFields;
	}
}
