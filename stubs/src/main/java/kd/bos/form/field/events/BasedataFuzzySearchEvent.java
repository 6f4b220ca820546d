/* Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.events.BasedataFuzzySearchEvent: a fuzzy search in
   a base data field; listeners fill the query data (one list per row: id, number, name). */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class BasedataFuzzySearchEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String searchText;

    private final List<Object> queryData = new ArrayList<>();

    public BasedataFuzzySearchEvent(Object source, String searchText) {
        super(source);
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

    public List<Object> getQueryData() {
        return queryData;
    }
}
