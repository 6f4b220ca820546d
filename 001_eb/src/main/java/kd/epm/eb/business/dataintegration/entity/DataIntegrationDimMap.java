/*
 * Maps one source dimension to a target model dimension, with member-mapping settings, and builds
 * such maps from data rows. of reads a row by walking the properties its entity type declares and
 * copies only those with known names, so a row lacking a property leaves that field null. The
 * source fixed value, the member-property flag, the source-field-name switch and the member-map id
 * are never read from a row; they come only from the constructor or setters.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DataIntegrationDimMap implements Serializable {
	/**
	 * Entity name of the dimension-mapping entry.
	 */
	public static final String ENTITYNAME = "dimmapentity";
	private Long id;
	/**
	 * 来源维度
	 */
	private String dimsource;
	/**
	 * 来源维度名称
	 */
	private String dimsourcename;
	/**
	 * 来源系统维度的设置值
	 */
	private String sourceFixVal;

	/**
	 * 是否使用来源维度成员组适配器配置
	 * 1 是 0 不是
	 */
	private boolean sourceDimMemProp;

	/**
	 * 模型维度id 目标维度
	 */
	private Long dimtargetid;
	/**
	 * 模型维度名称
	 */
	private String dimtargetname;
	/**
	 * 对应维度编码
	 */
	private String dimtarget;
	/**
	 * 维度映射
	 * 会计科目/参数设置
	 */
	private DynamicObject dimmembmap;
	/**
	 * 自定义的时候的内置成员
	 */
	private Long dimmembmapid;
	private String dimmember;
	/**
	 * 选择自定义的时候为来源系统维度的自定义名称
	 */
	private String dimmembnum;

	/**
	 * 设置 来源系统中的字段是否作为目标维度中的成员 开关
	 */
	private boolean useSourceFieldName;

	/**
	 * Leaves every field null or false; of uses it before copying row values in.
	 */
	public DataIntegrationDimMap() {

	}

	/**
	 * Sets only the source dimension, fixed source value, target dimension code, member-map id and
	 * custom number; names, other ids and flags stay null or false.
	 */
	public DataIntegrationDimMap(String dimsource, String sourceFixVal, String dimtarget, Long dimmembmapid,
			String dimmembnum) {
		this.dimsource = dimsource;
		this.sourceFixVal = sourceFixVal;
		this.dimtarget = dimtarget;
		this.dimmembmapid = dimmembmapid;
		this.dimmembnum = dimmembnum;
	}

	public static DataIntegrationDimMap of(DynamicObject dy) {
		DataIntegrationDimMap dataset = new DataIntegrationDimMap();

		// 只读取实体中存在的属性
		DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
		// Only names the row's type declares are visited, and names the switch does not list fall
		// to the default case, so each field gets a value only when its property exists on that
		// type.
		for (IDataEntityProperty property : properties) {
			switch (property.getName()) {
				case "id":
					dataset.setId(dy.getLong("id"));
					break;
				case "dimsource":
					dataset.setDimsource(dy.getString("dimsource"));
					break;
				case "dimsourcename":
					dataset.setDimsourcename(dy.getString("dimsourcename"));
					break;
				case "dimtargetid":
					dataset.setDimtargetid(dy.getLong("dimtargetid"));
					break;
				case "dimtargetname":
					dataset.setDimtargetname(dy.getString("dimtargetname"));
					break;
				case "dimtarget":
					dataset.setDimtarget(dy.getString("dimtarget"));
					break;
				case "dimmembmap":
					dataset.setDimmembmap(dy.getDynamicObject("dimmembmap"));
					break;
				case "dimmember":
					dataset.setDimmember(dy.getString("dimmember"));
					break;
				case "dimmembnum":
					dataset.setDimmembnum(dy.getString("dimmembnum"));
					break;
				default:break;
			}
		}
		return dataset;
	}
	
	/**
	 * A null collection gives an immutable empty list; otherwise one map is built per row, in
	 * order.
	 */
	public static List<DataIntegrationDimMap> of(DynamicObjectCollection list){
		if(list == null){
			return Collections.emptyList();
		}
		List<DataIntegrationDimMap> objs = new ArrayList<>(list.size());
		for(DynamicObject dy:list){
			DataIntegrationDimMap obj = DataIntegrationDimMap.of(dy);
			objs.add(obj);
		}
		return objs;
	}
	
	

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDimsource() {
		return dimsource;
	}

	public void setDimsource(String dimsource) {
		this.dimsource = dimsource;
	}

	public String getDimsourcename() {
		return dimsourcename;
	}

	public void setDimsourcename(String dimsourcename) {
		this.dimsourcename = dimsourcename;
	}

	public Long getDimtargetid() {
		return dimtargetid;
	}

	public void setDimtargetid(Long dimtargetid) {
		this.dimtargetid = dimtargetid;
	}

	public String getDimtargetname() {
		return dimtargetname;
	}

	public void setDimtargetname(String dimtargetname) {
		this.dimtargetname = dimtargetname;
	}

	public String getDimtarget() {
		return dimtarget;
	}

	public void setDimtarget(String dimtarget) {
		this.dimtarget = dimtarget;
	}

	public DynamicObject getDimmembmap() {
		return dimmembmap;
	}

	public void setDimmembmap(DynamicObject dimmembmap) {
		this.dimmembmap = dimmembmap;
	}

	public Long getDimmembmapid() {
		// When a dimension-map object is present, its id overwrites the stored id on every call. A
		// value from the constructor or setDimmembmapid therefore survives only while dimmembmap
		// is null, and this getter changes state as a side effect.
		if(this.getDimmembmap()!=null) {
			this.setDimmembmapid(this.getDimmembmap().getLong("id"));
		}
		return dimmembmapid;
	}

	public void setDimmembmapid(Long dimmembmapid) {
		this.dimmembmapid = dimmembmapid;
	}

	public String getDimmember() {
		return dimmember;
	}

	public void setDimmember(String dimmember) {
		this.dimmember = dimmember;
	}

	public String getDimmembnum() {
		return dimmembnum;
	}

	public void setDimmembnum(String dimmembnum) {
		this.dimmembnum = dimmembnum;
	}

	public String getSourceFixVal() {
		return sourceFixVal;
	}

	public void setSourceFixVal(String sourceFixVal) {
		this.sourceFixVal = sourceFixVal;
	}

	public boolean getSourceDimMemProp() {
		return sourceDimMemProp;
	}

	public void setSourceDimMemProp(boolean sourceDimMemProp) {
		this.sourceDimMemProp = sourceDimMemProp;
	}

	public boolean isUseSourceFieldName() {
		return useSourceFieldName;
	}

	public void setUseSourceFieldName(boolean useSourceFieldName) {
		this.useSourceFieldName = useSourceFieldName;
	}

}
