/*
 * Holds a model's adjustment switches as plain boolean flags plus a list of dimension strings
 * whose non-leaf members may be adjusted, as a serializable bean; nothing here ties the flags
 * together or checks that they agree.
 */
package kd.epm.eb.common.decompose.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Adjustment parameters of a model (parameter group 12): whether adjusting is allowed, on leaf/non-leaf cells, in approval, and the dimensions whose non-leaf members may be adjusted.
 */
public class AdjustParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    /**
     * Primitive booleans default to false, so a freshly built AdjustParam allows nothing until the
     * flags are set.
     */
    private boolean adjust;
    private boolean approveeditnoleafcell;
    private boolean adjustleaf;
    private boolean approveedit;
    /**
     * Starts as an empty list, but setDims stores its argument as given, so passing null makes
     * getDims return null.
     */
    private List<String> dims = new ArrayList<>(8);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public boolean isAdjust() {
        return adjust;
    }

    public void setAdjust(boolean adjust) {
        this.adjust = adjust;
    }

    public boolean isApproveeditnoleafcell() {
        return approveeditnoleafcell;
    }

    public void setApproveeditnoleafcell(boolean approveeditnoleafcell) {
        this.approveeditnoleafcell = approveeditnoleafcell;
    }

    public boolean isAdjustleaf() {
        return adjustleaf;
    }

    public void setAdjustleaf(boolean adjustleaf) {
        this.adjustleaf = adjustleaf;
    }

    public boolean isApproveedit() {
        return approveedit;
    }

    public void setApproveedit(boolean approveedit) {
        this.approveedit = approveedit;
    }

    public List<String> getDims() {
        return dims;
    }

    public void setDims(List<String> dims) {
        this.dims = dims;
    }
}
