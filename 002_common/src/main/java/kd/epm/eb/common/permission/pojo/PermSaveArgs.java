/*
 * Argument of the member permission save checks: it carries the model, the control range, the
 * dimension numbers and the record to save, and gathers the messages of failed checks in a final
 * list.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 成员权限保存前校验的参数和错误信息
 */
public class PermSaveArgs implements Serializable {

    private static final long serialVersionUID = 3052961487719403367L;

    private Long modelId;
    private Long bizCtrlRangeId;
    private List<String> dimNums = new ArrayList<>(8);
    private DimMembPermRecord toSavePermRecrod;
    private final List<String> checkErrorMsg = new ArrayList<>(4);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    public List<String> getDimNums() {
        return dimNums;
    }

    public void setDimNums(List<String> dimNums) {
        // A null list is replaced by an empty one, so getDimNums never returns null.
        this.dimNums = dimNums == null ? new ArrayList<>(0) : dimNums;
    }

    public DimMembPermRecord getToSavePermRecrod() {
        return toSavePermRecrod;
    }

    public void setToSavePermRecrod(DimMembPermRecord toSavePermRecrod) {
        this.toSavePermRecrod = toSavePermRecrod;
    }

    /**
     * Live list with no setter; checks add their errors through it.
     */
    public List<String> getCheckErrorMsg() {
        return checkErrorMsg;
    }
}
