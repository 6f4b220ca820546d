/*
 * Describes the filter for one dimension of a query: the view id, the dimension number, and the
 * member ranges as `DataIntegrationMemberPojo` entries. The older plain list of member ids is kept
 * but marked deprecated.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataIntegrationQuery implements Serializable {

    /**
     * 视图ID
     */
    private Long viewId;

    /**
     * 维度标识
     */
    private String dimNumber;
    /**
     * 维度成员
     */
    @Deprecated
    private List<Long> memberIds;

    /**
     * 维度成员范围集合
     */
    private List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    /**
     * Unlike the member range list, this list has no lazy creation, so it returns null unless
     * `setMemberIds` was called.
     */
    @Deprecated
    public List<Long> getMemberIds() {
        return memberIds;
    }

    @Deprecated
    public void setMemberIds(List<Long> memberIds) {
        this.memberIds = memberIds;
    }

    public List<DataIntegrationMemberPojo> getDataIntegrationMemberPojoList() {
        // Created with capacity 1 on first access, so callers can add to the returned list
        // directly. If null is passed to the setter, the next call here replaces it with a new
        // empty list.
        if(dataIntegrationMemberPojoList == null){
            dataIntegrationMemberPojoList = new ArrayList<>(1);
        }
        return dataIntegrationMemberPojoList;
    }

    public void setDataIntegrationMemberPojoList(List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList) {
        this.dataIntegrationMemberPojoList = dataIntegrationMemberPojoList;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }
}
