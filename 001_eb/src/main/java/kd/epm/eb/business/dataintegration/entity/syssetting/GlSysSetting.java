/*
 * Holds setting values built around a business field, an accounting dimension id and a cost view
 * id, each mirrored by a reference field. findRefFieldVal chooses which reference value to hand
 * out based on the reference business field.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;

public class GlSysSetting extends SysSettingInfo {

	/**
	 * 业务字段
	 */
	private String bizField;

	/**
	 * 核算维度
	 */
	private Long glObj;

	/**
	 * 成本对象
	 */
	private Long costView;

	private String refBizField;

	private Long refGlObj;

	private Long refCostView;

	private String refGlObjNumber;

	public String getBizField() {
		return bizField;
	}

	public void setBizField(String bizField) {
		this.bizField = bizField;
	}

	public Long getGlObj() {
		return glObj;
	}

	public void setGlObj(Long glObj) {
		this.glObj = glObj;
	}

	public Long getCostView() {
		return costView;
	}

	public void setCostView(Long costView) {
		this.costView = costView;
	}

	public String getRefBizField() {
		return refBizField;
	}

	public void setRefBizField(String refBizField) {
		this.refBizField = refBizField;
	}

	public Long getRefGlObj() {
		return refGlObj;
	}

	public void setRefGlObj(Long refGlObj) {
		this.refGlObj = refGlObj;
	}

	public Long getRefCostView() {
		return refCostView;
	}

	public void setRefCostView(Long refCostView) {
		this.refCostView = refCostView;
	}

	public String getRefGlObjNumber() {
		return refGlObjNumber;
	}

	public void setRefGlObjNumber(String refGlObjNumber) {
		this.refGlObjNumber = refGlObjNumber;
	}

	@Override
	public String findRefFieldVal() {
		// When refBizField equals the DIMENSION field key, the dimension number in refGlObjNumber
		// is returned. For any other key, including null, refBizField itself is returned, so
		// callers get either a number or a field key.
		if (GlBizFieldType.DIMENSION.getFieldKey().equals(refBizField)) {
			return refGlObjNumber;
		} else {
			return refBizField;
		}
	}
}
