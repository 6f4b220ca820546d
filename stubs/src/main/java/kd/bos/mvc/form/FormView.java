/* Plain implementation of the Kingdee Cosmic platform interface kd.bos.form.IFormView, standing in for the platform's
   form view: it holds its show parameter, model, page cache, controls, plug-ins and client proxy, and records the
   forms opened from it. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

public class FormView implements IFormView {

    private final String pageId;

    private FormShowParameter formShowParameter;

    private IDataModel model;

    private final IPageCache pageCache;

    private final ClientViewProxy clientViewProxy = new ClientViewProxy();

    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();

    private final Map<String, Control> controls = new LinkedHashMap<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final Map<String, Boolean> visibility = new LinkedHashMap<>();

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter == null ? new FormShowParameter() : formShowParameter;
        this.pageId = this.formShowParameter.getPageId() != null ? this.formShowParameter.getPageId()
                : UUID.randomUUID().toString().replace("-", "");
        this.formShowParameter.setPageId(pageId);
        this.model = model;
        this.pageCache = new PageCache(pageId);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * This stub opens nothing: it fills in the parent page and form ids when the parameter has no
     * parent page id, then records the parameter for getShownForms, whereas the platform's view
     * shows the form to the user.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter != null && parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
            parameter.setParentFormId(getEntityId());
        }
        shownForms.add(parameter);
    }

    /** The parameters of the forms opened from this view, in order. */
    public List<FormShowParameter> getShownForms() {
        return new ArrayList<>(shownForms);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        if (keys != null) {
            for (String key : keys) {
                visibility.put(key, visible == null || visible);
            }
        }
    }

    /** Whether the control with the key is shown: as last set, shown when never set. */
    public boolean isVisible(String key) {
        Boolean v = visibility.get(key);
        return v == null || v;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class || serviceClass == ClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        if (serviceClass == FormViewPluginProxy.class) {
            return (T) pluginProxy;
        }
        return null;
    }

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        pluginProxy.registerPlugIn(plugin);
    }

    public void addControl(Control control) {
        control.setView(this);
        control.setModel(model);
        controls.put(control.getKey(), control);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }
}
