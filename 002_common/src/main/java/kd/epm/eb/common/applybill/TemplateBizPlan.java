/*
 * Serializable description of the business-plan tabs of an apply template: the template id plus,
 * in order, one entry per tab with its key, display name and field set. The collections start as
 * empty containers so callers can add to them at once, though setters may replace them. It holds
 * values only.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 申报模板的业务计划页签
 */
public class TemplateBizPlan implements Serializable {

    private static final long serialVersionUID = 4421087651030091541L;

    private Long templateId;
    /**
     * Kept as an ordered list, so tab order is the order of insertion.
     */
    private List<BizPlan> bizPlans = new ArrayList<>(4);

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public List<BizPlan> getBizPlans() {
        return bizPlans;
    }

    public void setBizPlans(List<BizPlan> bizPlans) {
        this.bizPlans = bizPlans;
    }

    /** 一个业务计划页签及其字段 */
    public static class BizPlan implements Serializable {

        private static final long serialVersionUID = -2103968412285770932L;

        private String tabkey;
        private String tabName;
        /**
         * LinkedHashSet keeps the order fields were first added and drops repeats, e.g. adding a,
         * b, a leaves [a, b].
         */
        private Set<String> fields = new LinkedHashSet<>(8);

        public String getTabkey() {
            return tabkey;
        }

        public void setTabkey(String tabkey) {
            this.tabkey = tabkey;
        }

        public String getTabName() {
            return tabName;
        }

        public void setTabName(String tabName) {
            this.tabName = tabName;
        }

        public Set<String> getFields() {
            return fields;
        }

        public void setFields(Set<String> fields) {
            this.fields = fields;
        }
    }
}
