/*
 * Serializable holder for a business model's id, an ordered list of dimension strings and two
 * String-to-Long view maps. Only the id is set by the constructor; the other fields are filled
 * through setters.
 */
package kd.epm.eb.common.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BusModel  implements Serializable {
	public static final Log log = LogFactory.getLog(BusModel.class);
	private Long id;
	private List<String> dimensionList;
	private Map<String,Long> viewMap;
	private Map<String,Long> includeBaseViewMap;
	public BusModel(Long id) {
		this.id=id;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	/**
	 * Keeps the caller's list reference as passed, without copying it. A null list is accepted,
	 * and only a non-null list has its size logged.
	 */
	public void setDimensionList(List<String> dimensionList) {
		this.dimensionList=dimensionList;
		if (dimensionList != null) {
			log.info("budget-cache-log : busModel-dimension-size=" + dimensionList.size());
		}
	}
	public List<String> getDimensionList() {
		return dimensionList;
	}
	public void setViewMap(Map<String, Long> viewMap) {
		this.viewMap =viewMap;
	}
	public Map<String, Long> getViewMap() {
		return viewMap;
	}
	public void setIncludeBaseViewMap(Map<String, Long> includeBaseViewMap) {
		this.includeBaseViewMap =includeBaseViewMap;
	}
	public Map<String, Long> getIncludeBaseViewMap() {
		return includeBaseViewMap;
	}


}
