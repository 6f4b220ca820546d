/*
 * Holds one integration scheme's settings in memory: model, dataset and business-model ids, type,
 * name, number, enabled flag, dimension-mapping groups, integration ranges and the row it was read
 * from. Subclasses override getScheme to report their scheme kind, and the base returns null. The
 * two list fields are both created lazily, but they differ: getDimMapGroups can still return null
 * when nothing was set or added, whereas getIntegrationRanges always returns a list, so code that
 * reads groups directly must handle null or go through getFirstDimMap.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

public class AbstractDataIntegration implements Serializable {
	/**
	 * Entity name of the stored integration scheme records.
	 */
	public static final String ENTITYNAME = "eb_integration";
    private Long id;
    private Long modelId;
    private Long datasetId;
    /**
     * 包含bcm数据集id
     */
    private Long bizModelId;
    private DataIntegrationType integrationType;
    private List<IntegrationDimMapGroup> dimMapGroups;
    //后台用
    private String number;
    private String name;
    private boolean status;//0启用 1禁用
    private List<IntegrationRange> integrationRanges;
    /**
     * Source row this object was built from; DataIntegration.of keeps it, giving access to row
     * fields that are not copied into typed properties.
     */
    private DynamicObject object;
    private Long executeSchemeId;
    public Long getId() {
    	 return id;
    }

    public void setId(Long id) {
    	this.id = id;
    }
    
    
    public String getNumber() {
    	return number;
    }

    public void setNumber(String number) {
    	this.number = number;
    }

    public String getName() {
    	return name;
    }

    public void setName(String name) {
    	this.name = name;
    }

    public boolean getStatus() {
    	return status;
    }

    public void setStatus(boolean status) {
    	this.status = status;
    }

    
    public DataIntegrationType getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(DataIntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    public List<IntegrationDimMapGroup> getDimMapGroups() {
        return dimMapGroups;
    }

    public void setDimMapGroups(List<IntegrationDimMapGroup> dimMapGroups) {
        this.dimMapGroups = dimMapGroups;
    }
    
    public void addDimMapGroup(IntegrationDimMapGroup dimMapGroup) {
    	// The list is created on first add with room for ten. A list passed to setDimMapGroups is
    	// appended to as given, so the immutable list that DataIntegration.of installs throws
    	// UnsupportedOperationException here.
    	if(dimMapGroups == null) {
    		dimMapGroups = new ArrayList<>(10);
    	}
    	dimMapGroups.add(dimMapGroup);
    }

    public List<IntegrationRange> getIntegrationRanges() {
        // Lazy creation means this never returns null, even after setIntegrationRanges(null);
        // addIntegrationRanges relies on that.
        if (integrationRanges == null) {
            integrationRanges = new ArrayList<>(10);
        }
		return integrationRanges;
	}

	public void setIntegrationRanges(List<IntegrationRange> integrationRanges) {
		this.integrationRanges = integrationRanges;
	}
    
    public void addIntegrationRanges(IntegrationRange integrationRange) {
        getIntegrationRanges().add(integrationRange);
    }

    /**
     * The base returns null; BcmDataIntegration and DataIntegration override it with BCM and
     * CUSTOM.
     */
    public IntegrationSchemeType getScheme() {
        return null;
    }

    public Long getModelid() {
        return modelId;
    }

    public void setModelid(Long modelid) {
        this.modelId = modelid;
    }

    public Long getDatasetid() {
		return datasetId;
	}

	public void setDatasetid(Long datasetid) {
		this.datasetId = datasetid;
	}

	public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }
    
    /**
     * 获取第一个维度映射组的成员映射
     */
    public List<DataIntegrationDimMap> getFirstDimMap(){
    	// With no groups, either null or empty, the immutable empty list is returned, so callers
    	// must not add to the result; otherwise only the first group's member maps are returned
    	// and any later groups are ignored.
    	if(this.dimMapGroups != null && this.dimMapGroups.isEmpty() == false) {
    		final IntegrationDimMapGroup integrationDimMapGroup = this.dimMapGroups.get(0);
    		return integrationDimMapGroup.getMemberMaps();
    	}
    	return Collections.emptyList();
    }

	public DynamicObject getObject() {
		return object;
	}

	public void setObject(DynamicObject object) {
		this.object = object;
	}

	public Long getExecuteSchemeId() {
		return executeSchemeId;
	}

	public void setExecuteSchemeId(Long executeSchemeId) {
		this.executeSchemeId = executeSchemeId;
	}

}
