/*
 * Serializable holder for one consolidation offset entry: the member ids of each dimension the
 * entry is posted on, plus a list of account details with amount and quantity. The class only
 * stores values. Getters return the live map and list, so callers add details and field mappings
 * in place, and setters replace them outright. The six custom dimensions have only id slots here;
 * which dimension each slot stands for is kept in fieldMap under dim1 to dim6, per the class note.
 */
package kd.epm.eb.business.combinoffset;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 合并抵销分录：各维度成员id（自定义维度 selfdim1..6 的维度编码在 fieldMap 的 dim1..dim6 中）及科目明细
 */
public class OffsetEntry implements Serializable {

    /**
     * A fixed serial version keeps serialized entries readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Member ids are boxed Longs, so an unset dimension is null rather than 0.
     */
    private Long modelid;
    private Long busmodelid;
    private Long versionid;
    private Long datatypeid;
    private Long periodid;
    private Long audittrailid;
    private Long currencyid;
    private Long metricid;
    private Long metricqtyid;
    private Long changetypeid;
    private Long offsetorgid;
    /**
     * Custom dimension slot 1. The dimension it belongs to is looked up in fieldMap under dim1,
     * and slots 2 to 6 work the same way.
     */
    private Long selfdim1id;
    private Long selfdim2id;
    private Long selfdim3id;
    private Long selfdim4id;
    private Long selfdim5id;
    private Long selfdim6id;
    /**
     * Created empty for each instance, so getFieldMap returns null only after setFieldMap is given
     * null.
     */
    private Map<String, String> fieldMap = new HashMap<>(8);
    /**
     * Starts as an empty list for each instance; details are appended through the returned list.
     */
    private List<Detail> details = new ArrayList<>(8);

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public Long getBusmodelid() {
        return busmodelid;
    }

    public void setBusmodelid(Long busmodelid) {
        this.busmodelid = busmodelid;
    }

    public Long getVersionid() {
        return versionid;
    }

    public void setVersionid(Long versionid) {
        this.versionid = versionid;
    }

    public Long getDatatypeid() {
        return datatypeid;
    }

    public void setDatatypeid(Long datatypeid) {
        this.datatypeid = datatypeid;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public Long getAudittrailid() {
        return audittrailid;
    }

    public void setAudittrailid(Long audittrailid) {
        this.audittrailid = audittrailid;
    }

    public Long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(Long currencyid) {
        this.currencyid = currencyid;
    }

    public Long getMetricid() {
        return metricid;
    }

    public void setMetricid(Long metricid) {
        this.metricid = metricid;
    }

    public Long getMetricqtyid() {
        return metricqtyid;
    }

    public void setMetricqtyid(Long metricqtyid) {
        this.metricqtyid = metricqtyid;
    }

    public Long getChangetypeid() {
        return changetypeid;
    }

    public void setChangetypeid(Long changetypeid) {
        this.changetypeid = changetypeid;
    }

    public Long getOffsetorgid() {
        return offsetorgid;
    }

    public void setOffsetorgid(Long offsetorgid) {
        this.offsetorgid = offsetorgid;
    }

    public Long getSelfdim1id() {
        return selfdim1id;
    }

    public void setSelfdim1id(Long selfdim1id) {
        this.selfdim1id = selfdim1id;
    }

    public Long getSelfdim2id() {
        return selfdim2id;
    }

    public void setSelfdim2id(Long selfdim2id) {
        this.selfdim2id = selfdim2id;
    }

    public Long getSelfdim3id() {
        return selfdim3id;
    }

    public void setSelfdim3id(Long selfdim3id) {
        this.selfdim3id = selfdim3id;
    }

    public Long getSelfdim4id() {
        return selfdim4id;
    }

    public void setSelfdim4id(Long selfdim4id) {
        this.selfdim4id = selfdim4id;
    }

    public Long getSelfdim5id() {
        return selfdim5id;
    }

    public void setSelfdim5id(Long selfdim5id) {
        this.selfdim5id = selfdim5id;
    }

    public Long getSelfdim6id() {
        return selfdim6id;
    }

    public void setSelfdim6id(Long selfdim6id) {
        this.selfdim6id = selfdim6id;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, String> fieldMap) {
        // Stores the caller's map without copying, so later changes by the caller show through
        // here.
        this.fieldMap = fieldMap;
    }

    public List<Detail> getDetails() {
        return details;
    }

    public void setDetails(List<Detail> details) {
        // Stores the caller's list itself; passing null makes getDetails return null.
        this.details = details;
    }

    /**
     * 抵销分录明细：科目、金额、数量
     */
    public static class Detail implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Account member id of the detail line. amount and amountqty are BigDecimal and stay null
         * when the no-argument constructor is used.
         */
        private Long accountid;
        private BigDecimal amount;
        private BigDecimal amountqty;

        public Detail() {
        }

        /**
         * Fills all three values at once, storing the arguments as given.
         */
        public Detail(Long accountid, BigDecimal amount, BigDecimal amountqty) {
            this.accountid = accountid;
            this.amount = amount;
            this.amountqty = amountqty;
        }

        public Long getAccountid() {
            return accountid;
        }

        public void setAccountid(Long accountid) {
            this.accountid = accountid;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public BigDecimal getAmountqty() {
            return amountqty;
        }

        public void setAmountqty(BigDecimal amountqty) {
            this.amountqty = amountqty;
        }
    }
}
