/* Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.BasedataEdit: the edit control of a base data field
   (F7). It keeps its display property and search filter, and runs the fuzzy-search listeners registered on it. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private String displayProp;

    private QFilter searchFilter;

    private final List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public QFilter getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(QFilter searchFilter) {
        this.searchFilter = searchFilter;
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }

    /** Runs the fuzzy search for the text: each listener fills the query data; the rows are returned. */
    public List<Object> fuzzySearch(String searchText) {
        BasedataFuzzySearchEvent evt = new BasedataFuzzySearchEvent(this, searchText);
        for (BasedataFuzzySearchListener l : fuzzySearchListeners) {
            l.handleData(evt);
        }
        return evt.getQueryData();
    }
}
