/*
 * Holds one member mapping between a source member and a target member, with an assist-accounting
 * type, a scope and an enabled state, and builds such objects from data rows. of copies five row
 * fields, reading targetnumber into aimnumber and assistnumber into refNumber. The id, the entry
 * id and the three name fields are left null, so callers that need them must set them.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataIntegrationMemberMapEntity{

	private Long id;
	private Long entryId;
    /**
     * 源成员编码
     */
    private String sourcenumber; 
    /**
     * 源成员名称
     */
    private String sourcename; 
    
    /**
     * 目标成员编码
     */
    private String aimnumber;
    
    /**
     * 目标成员名称
     */
    private String aimname;

    /**
     * 辅助核算类型编码
     */
    private String refNumber;

    /**
     * 辅助核算类型编码名称
     */
    private String refName;

    /**
     * 参考范围
     */
    private String scope;
    
    /**
     * 状态，启用或禁用
     */
    private Boolean state;

    /**
     * Reads the five names directly, without the property check DataIntegrationDimMap.of uses, so
     * it assumes the row's type declares each of them.
     */
    public static DataIntegrationMemberMapEntity of(DynamicObject dy) {
		DataIntegrationMemberMapEntity obj = new DataIntegrationMemberMapEntity();
		obj.setSourcenumber(dy.getString("sourcenumber"));
		obj.setAimnumber(dy.getString("targetnumber"));
		obj.setRefNumber(dy.getString("assistnumber"));
		obj.setState(dy.getBoolean("state"));
		obj.setScope(dy.getString("scope"));
		return obj;
	}
	
	/**
	 * A null collection gives an immutable empty list; otherwise one entity is built per row, in
	 * the same order.
	 */
	public static List<DataIntegrationMemberMapEntity> of(DynamicObjectCollection list){
		if(list == null){
			return Collections.emptyList();
		}
		List<DataIntegrationMemberMapEntity> objs = new ArrayList<>(list.size());
		for(DynamicObject dy:list){
			DataIntegrationMemberMapEntity obj = DataIntegrationMemberMapEntity.of(dy);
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

	public Long getEntryId() {
		return entryId;
	}

	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}

	public String getSourcenumber() {
		return sourcenumber;
	}

	public void setSourcenumber(String sourcenumber) {
		this.sourcenumber = sourcenumber;
	}

	public String getSourcename() {
		return sourcename;
	}

	public void setSourcename(String sourcename) {
		this.sourcename = sourcename;
	}

	public String getAimnumber() {
		return aimnumber;
	}

	public void setAimnumber(String aimnumber) {
		this.aimnumber = aimnumber;
	}

	public String getAimname() {
		return aimname;
	}

	public void setAimname(String aimname) {
		this.aimname = aimname;
	}

	/**
	 * Boxed Boolean that is null until set; of always stores the row's value.
	 */
	public Boolean getState() {
		return state;
	}

	public void setState(Boolean state) {
		this.state = state;
	}

    public String getRefNumber() {
        return refNumber;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public String getRefName() {
        return refName;
    }

    public void setRefName(String refName) {
        this.refName = refName;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

}
