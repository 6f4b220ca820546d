/*
 * Holds setting values made of dimension, view and dataset ids, each with a reference counterpart,
 * plus a reference dimension number. The ids are plain accessors, and only the number feeds
 * findRefFieldVal.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

public class EbSysSetting extends SysSettingInfo{

    private Long dim;

    private Long view;

    private Long dataset;

	private Long refDim;

	private Long refView;

	private Long refDataset;

    private String refDimNumb;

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

    public Long getDataset() {
        return dataset;
    }

    public void setDataset(Long dataset) {
        this.dataset = dataset;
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

	public Long getRefDataset() {
		return refDataset;
	}

	public void setRefDataset(Long refDataset) {
		this.refDataset = refDataset;
	}

	public String getRefDimNumb() {
		return refDimNumb;
	}

	public void setRefDimNumb(String refDimNumb) {
		this.refDimNumb = refDimNumb;
	}

	/**
	 * Gives back the stored refDimNumb string unchanged, so a null here reaches callers as null.
	 * refDim, refView and refDataset are not consulted.
	 */
	@Override
	public String findRefFieldVal() {
		return refDimNumb;
	}
}
