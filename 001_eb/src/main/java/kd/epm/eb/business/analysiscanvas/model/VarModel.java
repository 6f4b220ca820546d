/*
 * A slider card model: the dimension whose members are sliders, one VarRange per slider with its
 * value and state, and further dimension settings. ModelHelper stores it under the key varModel.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 滑动条（变量）卡片模型
 */
public class VarModel extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String varDim;
    /**
     * Holds one entry per slider member of varDim.
     */
    private List<VarRange> vars;
    private List<DimensionModel> dims;

    public String getVarDim() {
        return varDim;
    }

    public void setVarDim(String varDim) {
        this.varDim = varDim;
    }

    public List<VarRange> getVars() {
        return vars;
    }

    public void setVars(List<VarRange> vars) {
        this.vars = vars;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }
}
