/*
 * Integration settings for the BCM scheme: the base fields plus a source model id, a source org
 * view id and a list of source range members.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

public class BcmDataIntegration extends AbstractDataIntegration {
    private Long srcModelId;
    private Long srcOrgViewId;
    private List<SimpleObject> srcRangeMembers;

    @Override
    public IntegrationSchemeType getScheme() {
        return IntegrationSchemeType.BCM;
    }

    public Long getSrcModelId() {
        return srcModelId;
    }

    public void setSrcModelId(Long srcModelId) {
        this.srcModelId = srcModelId;
    }

    public Long getSrcOrgViewId() {
        return srcOrgViewId;
    }

    public void setSrcOrgViewId(Long srcOrgViewId) {
        this.srcOrgViewId = srcOrgViewId;
    }

    public List<SimpleObject> getSrcRangeMembers() {
        return srcRangeMembers;
    }

    public void setSrcRangeMembers(List<SimpleObject> srcRangeMembers) {
        this.srcRangeMembers = srcRangeMembers;
    }
    
    public void addSrcRangeMember(SimpleObject srcRangeMember) {
    	// Creates the list with room for ten on first add; getSrcRangeMembers returns null until a
    	// member is added or a list is set.
    	if(srcRangeMembers == null) {
    		srcRangeMembers = new ArrayList<>(10);
    	}
    	srcRangeMembers.add(srcRangeMember);
    }
}
