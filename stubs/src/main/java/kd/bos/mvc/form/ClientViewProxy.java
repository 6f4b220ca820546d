/* Plain implementation of the Kingdee Cosmic platform interface kd.bos.form.IClientViewProxy: records the actions. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    private final List<Map<String, Object>> actions = new ArrayList<>();

    @Override
    public synchronized void addAction(String actionName, Object param) {
        Map<String, Object> action = new HashMap<>();
        action.put("a", actionName);
        action.put("p", param);
        actions.add(action);
    }

    @Override
    public synchronized List<Map<String, Object>> getActions() {
        return new ArrayList<>(actions);
    }

    @Override
    public synchronized void clearActions() {
        actions.clear();
    }
}
