/* Stand-in for the Kingdee Cosmic platform class kd.bos.form.plugin.FormViewPluginProxy: the plug-ins of a view. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public void registerPlugIn(IFormPlugin plugin) {
        plugIns.add(plugin);
    }

    public List<IFormPlugin> getPlugIns() {
        return new ArrayList<>(plugIns);
    }
}
