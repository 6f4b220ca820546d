/* Stand-in for the Kingdee Cosmic platform interface kd.bos.form.field.events.BasedataFuzzySearchListener. */
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {

    void handleData(BasedataFuzzySearchEvent evt);
}
