/*
 * Holds working state shared across one batch of report processing. It keeps
 * template-to-organization id sets, cached report process entries keyed by string, and
 * approve-bill entries split by a boolean flag. It also keeps a readable-template set that is
 * loaded lazily. Callers fill the maps through the returned references, and clear() resets
 * everything so the object can be reused.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

public class ReportProcessConfig {

	private Map<Long, Set<Long>> templateOrgIds = Maps.newLinkedHashMap();////批量入参根据模板筛选合并单位维度
	
	public Map<Long, Set<Long>> getTemplateOrgIds() {
		return templateOrgIds;
	}
	
	public void setTemplateOrgIds(Map<Long, Set<Long>> templateOrgIds) {
		this.templateOrgIds = templateOrgIds;
	}
	
	private Map<String, Map<ReportProcess, ReportProcess>> reportsCacheMap = Maps.newLinkedHashMap();//批量入参缓存报表单数据
	public Map<String, Map<ReportProcess, ReportProcess>> getReportsCacheMap() {
		return reportsCacheMap;
	}
	
	private Map<Boolean, Map<ReportProcess, Long>> approveBillMap = Maps.newHashMap();//下发单数据,true数据来自报表单，false数据均来自下发单
	public Map<Boolean, Map<ReportProcess, Long>> getApproveBillMap() {
		return approveBillMap;
	}
	
	private Set<Long> readTemplateIds = null;//可阅读的模板 
	/**
	 * The supplier runs only while the field is null, so its first non-null result is kept until
	 * clear() or the setter resets it; a null result makes the next call run it again.
	 */
	public Set<Long> getReadTemplateIds(Supplier<Set<Long>> f) {
		if(readTemplateIds==null){
			readTemplateIds = f.get();
		}
		return readTemplateIds;
	}
	
	public void setReadTemplateIds(Set<Long> readTemplateIds) {
		this.readTemplateIds = readTemplateIds;
	}
	
	
	/**
	 * The maps are emptied in place, so map references handed out earlier by the getters also
	 * become empty.
	 */
	public void clear(){
		getTemplateOrgIds().clear();
		getReportsCacheMap().clear();
		getApproveBillMap().clear();
		setReadTemplateIds(null);
	}
	
	
}
