/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.flex.FlexBDValueCondition: a stored base data filter
   (the filter grid rows, a readable description and an expression). A bean, so it round-trips through JSON. */
package kd.bos.entity.flex;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;

public class FlexBDValueCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private FilterCondition filterCondition;

    private LocaleString description;

    private String expression;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
