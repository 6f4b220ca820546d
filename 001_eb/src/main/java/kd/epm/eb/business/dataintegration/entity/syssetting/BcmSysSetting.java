/*
 * Holds one group of setting values: model, dimension and view ids, their reference counterparts,
 * and a reference dimension number. Only that number is exposed through findRefFieldVal, and the
 * other fields are plain accessors.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

public class BcmSysSetting extends SysSettingInfo {

	private Long model;

	private Long dim;

	private Long view;

	private Long refDim;

	private String refDimNum;

	private Long refView;

	public Long getModel() {
		return model;
	}

	public void setModel(Long model) {
		this.model = model;
	}

	public Long getDim() {
		return dim;
	}

	public void setDim(Long dim) {
		this.dim = dim;
	}

	public Long getView() {
		return view;
	}

	public void setView(Long view) {
		this.view = view;
	}

	public Long getRefDim() {
		return refDim;
	}

	public void setRefDim(Long refDim) {
		this.refDim = refDim;
	}

	public Long getRefView() {
		return refView;
	}

	public void setRefView(Long refView) {
		this.refView = refView;
	}

	public String getRefDimNum() {
		return refDimNum;
	}

	public void setRefDimNum(String refDimNum) {
		this.refDimNum = refDimNum;
	}

	/**
	 * Returns refDimNum, not the refDim id, so callers receive the number string.
	 */
	@Override
	public String findRefFieldVal() {
		return refDimNum;
	}
}
