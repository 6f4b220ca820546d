/*
 * Bundles the cells to save with their model and dataset ids, optional fixed dimension members and
 * a permission-check flag, as a serializable bean.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;

/**
 * 保存接口的请求
 */
public class SaveRequest implements Serializable {

    /**模型id*/
    private Long modelId;
    /**业务模型*/
    private Long datasetId;
    /**保存单元格集合*/
    private List<BGCell> datas;
    /**固化的维度成员*/
    private List<FixMember> fixMemberList;
    /**是否需要校验数据权限*/
    private boolean validPerm = true;


    /**
     * Leaves every field null except validPerm, which starts true.
     */
    public SaveRequest() {}

    public SaveRequest(Long modelId, Long bizModelId, List<BGCell> datas) {
        this.modelId = modelId;
        this.datasetId = bizModelId;
        this.datas = datas;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public List<BGCell> getDatas() {
        return datas;
    }

    public void setDatas(List<BGCell> datas) {
        this.datas = datas;
    }

    public List<FixMember> getFixMemberList() {
        return fixMemberList;
    }

    public void setFixMemberList(List<FixMember> fixMemberList) {
        this.fixMemberList = fixMemberList;
    }

    public boolean isValidPerm() {
        return validPerm;
    }

    public void setValidPerm(boolean validPerm) {
        this.validPerm = validPerm;
    }

    @Override
    public String toString() {
        // Reports only the cell count, not the cells: three cells print dataSize=3 and a null list
        // prints dataSize=null. The dataset id appears under the bizModelId label.
        return "modelId=" + modelId + ", bizModelId=" + datasetId + ", dataSize=" + (datas == null ? "null" : String.valueOf(datas.size())) + '}';
    }
}
