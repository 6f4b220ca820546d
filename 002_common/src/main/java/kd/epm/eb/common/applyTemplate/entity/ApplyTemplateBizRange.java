/*
 * Serializable holder of a budget sum field key, a list of biz plan keys and a map from string
 * keys to lists of Long ids. No field has a default, so each getter returns null until its setter
 * is called, and the getters hand back the stored references themselves.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ApplyTemplateBizRange implements Serializable {

    private String budgetSumFieldKey;
    private List<String> bizPlanKeys;

    private Map<String, List<Long>> members;

    public String getBudgetSumFieldKey() {
        return budgetSumFieldKey;
    }

    public void setBudgetSumFieldKey(String budgetSumFieldKey) {
        this.budgetSumFieldKey = budgetSumFieldKey;
    }

    public List<String> getBizPlanKeys() {
        return bizPlanKeys;
    }

    public void setBizPlanKeys(List<String> bizPlanKeys) {
        this.bizPlanKeys = bizPlanKeys;
    }

    public Map<String, List<Long>> getMembers() {
        return members;
    }

    public void setMembers(Map<String, List<Long>> members) {
        this.members = members;
    }
}
