/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.filter.FilterObject: the built filter of a FilterBuilder. */
package kd.bos.entity.filter;

public class FilterObject {

    private final FilterResult filterResult;

    public FilterObject(FilterResult filterResult) {
        this.filterResult = filterResult;
    }

    public FilterResult getFilterResult() {
        return filterResult;
    }
}
