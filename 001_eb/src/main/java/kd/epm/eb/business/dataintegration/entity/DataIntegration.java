/*
 * Builds integration scheme objects from data rows and holds the custom scheme's own settings:
 * metric type, task, source and target model and system ids, table name, trigger and metric maps.
 * The static of methods pick the concrete class from the row's schemetype, copy only the shared
 * base fields, and install empty mapping and range lists for later code to fill. Fields particular
 * to a subclass, including this one, are left unset.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

public class DataIntegration extends AbstractDataIntegration {
	private String srcMetricType;//源指标类型
	private String srcSingleMetric;//单度量指标
	private Long taskId;//执行计划id
	private Long sourceObjId;//源模型id
	private Long targetObjId;//目标模型id
	private Long targetSysId;//目标数据系统id
	private Long sourceSysId;//源数据系统id

	//后台用
	private String tableName;//数据表名称
	private Long triggerId;
	private List<DataIntegrationMetricMap> metMapList;

	/**
	 * 除维度设置之外的 非SQL的配置
	 */
	public static AbstractDataIntegration of(DynamicObject dy) {
		AbstractDataIntegration dataset;
		// schemetype must be non-null because equals is called on it; "3" gives
		// BcmDataIntegration, "2" gives GLDataIntegration, and any other value gives this class.
		String schemeType = dy.getString("schemetype");
		if (schemeType.equals("3")) {	//schemeType=3 BCM
			dataset = new BcmDataIntegration();
		}else if(schemeType.equals("2")) {
			dataset = new GLDataIntegration();
		}else {
			dataset = new DataIntegration();
		}
		dataset.setObject(dy);
		dataset.setId(dy.getLong("id"));
		dataset.setNumber(dy.getString("number"));
		dataset.setName(dy.getString("name"));
		dataset.setIntegrationType(DataIntegrationType.getTypeByVal(dy.getString("type")));
		dataset.setStatus(dy.getBoolean("status"));
		// The ".id" paths read the id of the referenced dataset and model records.
		dataset.setDatasetid(dy.getLong("datasetid.id"));
		dataset.setModelid(dy.getLong("modelid.id"));
		List<DataIntegrationDimMap> memberMaps = new ArrayList<>(9);
		// A single group is created holding a mutable member-map list for later dimension
		// settings. The outer list from singletonList is immutable, so addDimMapGroup on the
		// result throws, and changing the groups needs setDimMapGroups with a new list.
		List<IntegrationDimMapGroup> dimMapGroups = Collections.singletonList(new IntegrationDimMapGroup(null, 2,null,memberMaps));
		dataset.setDimMapGroups(dimMapGroups);
		List<IntegrationRange>  integrationRanges = new ArrayList<>(9);
		dataset.setIntegrationRanges(integrationRanges);
		return dataset;
	}
	
	/**
	 * 除维度设置之外的 非SQL的配置
	 */
	public static List<AbstractDataIntegration> of(DynamicObject[] list) {
		// A null array gives an immutable empty list; otherwise one object is built per row, in
		// array order.
		if(list == null){
			return Collections.emptyList();
		}
		List<AbstractDataIntegration> objs = new ArrayList<>(list.length);
		for(DynamicObject dy:list){
			AbstractDataIntegration obj = DataIntegration.of(dy);
			objs.add(obj);
		}
		return objs;
	}
	
	/**
	 * Works like the array overload but takes a row collection; a null collection gives an
	 * immutable empty list.
	 */
	public static List<AbstractDataIntegration> of(DynamicObjectCollection list){
		if(list == null){
			return Collections.emptyList();
		}
		List<AbstractDataIntegration> objs = new ArrayList<>(list.size());
		for(DynamicObject dy:list){
			AbstractDataIntegration obj = DataIntegration.of(dy);
			objs.add(obj);
		}
		return objs;
	}



	@Override
	public IntegrationSchemeType getScheme() {
		return IntegrationSchemeType.CUSTOM;
	}


	public String getSrcmetrictype() {
		return srcMetricType;
	}
	public void setSrcmetrictype(String srcmetrictype) {
		this.srcMetricType = srcmetrictype;
	}

	public String getSrcsinglemetric() {
		return srcSingleMetric;
	}
	public void setSrcsinglemetric(String srcsinglemetric) {
		this.srcSingleMetric = srcsinglemetric;
	}

	public Long getTaskid() {
		return taskId;
	}
	public void setTaskid(Long taskid) {
		this.taskId = taskid;
	}

	public Long getSourceobjId() {
		return sourceObjId;
	}
	public void setSourceobjId(Long sourceobjId) {
		this.sourceObjId = sourceobjId;
	}

	public Long getTargetobjId() {
		return targetObjId;
	}
	public void setTargetobjId(Long targetobjId) {
		this.targetObjId = targetobjId;
	}

	public Long getSourcesysId() {
		return sourceSysId;
	}
	public void setSourcesysId(Long sourcesysId) {
		this.sourceSysId = sourcesysId;
	}

	public Long getTargetsysId() {
		return targetSysId;
	}
	public void setTargetsysId(Long targetsysId) {
		this.targetSysId = targetsysId;
	}

	public List<DataIntegrationMetricMap> getMetMapList() {
		// Created lazily so it is never null; addMetMapList appends through it.
		if (metMapList == null) {
			metMapList = new ArrayList<>(10);
		}
		return metMapList;
	}

	public void setMetMapList(List<DataIntegrationMetricMap> metMapList) {
		this.metMapList = metMapList;
	}
	
	public void addMetMapList(DataIntegrationMetricMap metricMap) {
		getMetMapList().add(metricMap);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Long getTriggerid() {
		return triggerId;
	}

	public void setTriggerid(Long triggerid) {
		this.triggerId = triggerid;
	}

}
