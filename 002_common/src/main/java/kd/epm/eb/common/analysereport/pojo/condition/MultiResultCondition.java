/*
 * Groups the result groups of one numbered judge condition in a list kept in insertion order; each
 * group carries its own rows and display settings.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import java.util.ArrayList;
import java.util.List;

/**
 * A judge condition (eb_judgecondition) with several result groups, tried in order.
 */
public class MultiResultCondition implements IConditionData {

    private static final long serialVersionUID = 1L;

    private String number;
    private List<ResultJdCondition> conditions = new ArrayList<>(4);

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<ResultJdCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<ResultJdCondition> conditions) {
        // A null list is replaced by an empty one, so callers can loop without a null check.
        this.conditions = conditions == null ? new ArrayList<>(4) : conditions;
    }
}
