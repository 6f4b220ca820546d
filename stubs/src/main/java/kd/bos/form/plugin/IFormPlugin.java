/* Stand-in for the Kingdee Cosmic platform interface kd.bos.form.plugin.IFormPlugin: a form plug-in bound to a view. */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {

    void setView(IFormView view);

    IFormView getView();
}
