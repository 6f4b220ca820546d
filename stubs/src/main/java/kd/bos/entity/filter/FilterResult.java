/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.filter.FilterResult: what a FilterBuilder made of a
   filter condition: the combined QFilter (null when there are no rows) and a readable text per filter group. */
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterResult {

    private QFilter qFilter;

    private String[] filterGroup = new String[] {""};

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public String[] getFilterGroup() {
        return filterGroup;
    }

    public void setFilterGroup(String[] filterGroup) {
        this.filterGroup = filterGroup;
    }
}
