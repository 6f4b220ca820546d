/*
 * Row of the eb_applytemplate_dimcfg configuration that links a template to a dimension and its
 * use type. It inherits a userId from BaseEntity, which falls back to the current request's user,
 * or 0 without a context, when none has been set.
 */
package kd.epm.eb.common.applyTemplate.entity;

/**
 * A dimension of an apply template and what it is used for (eb_applytemplate_dimcfg).
 */
public class ApplyTemplateDimCfgEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Longs stay null until set, unlike the primitive fields of other configuration beans.
     */
    private Long applytemplateid;
    private Long dimid;
    private String dimnumber;
    /** DimUseTypeEnum value */
    private String usetype;

    public Long getApplytemplateid() {
        return applytemplateid;
    }

    public void setApplytemplateid(Long applytemplateid) {
        this.applytemplateid = applytemplateid;
    }

    public Long getDimid() {
        return dimid;
    }

    public void setDimid(Long dimid) {
        this.dimid = dimid;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    public String getUsetype() {
        return usetype;
    }

    public void setUsetype(String usetype) {
        this.usetype = usetype;
    }
}
