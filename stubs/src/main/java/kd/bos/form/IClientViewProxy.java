/* Stand-in for the Kingdee Cosmic platform interface kd.bos.form.IClientViewProxy: the queue of actions sent to the
   browser of a page (e.g. "download" with a url). */
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);

    /** The actions queued so far, each as a map with keys "a" (name) and "p" (parameter). */
    List<Map<String, Object>> getActions();

    void clearActions();
}
