/* Stand-in for the Kingdee Cosmic platform class kd.bos.form.FormShowParameter: what to open (form id, app, caption,
   custom parameters, open style, close callback, status); it keeps what is set on it. */
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formId;

    private String appId;

    private String caption;

    private String pageId;

    private String parentPageId;

    private String parentFormId;

    private Map<String, Object> customParams = new LinkedHashMap<>();

    private OpenStyle openStyle = new OpenStyle();

    private CloseCallBack closeCallBack;

    private boolean showTitle = true;

    private boolean hasRight;

    private OperationStatus status = OperationStatus.ADDNEW;

    private FormConfig formConfig;

    private final List<String> custPlugins = new ArrayList<>();

    /** A show parameter filled from a map: formId, appId, caption, pageId, parentPageId, status, customParams. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = new FormShowParameter();
        p.fill(map);
        return p;
    }

    @SuppressWarnings("unchecked")
    protected void fill(Map<String, Object> map) {
        if (map == null) {
            return;
        }
        formId = (String) map.get("formId");
        appId = (String) map.get("appId");
        caption = (String) map.get("caption");
        if (map.get("pageId") != null) {
            pageId = (String) map.get("pageId");
        }
        parentPageId = (String) map.get("parentPageId");
        Object st = map.get("status");
        if (st instanceof OperationStatus) {
            status = (OperationStatus) st;
        } else if (st != null) {
            status = OperationStatus.valueOf(st.toString());
        }
        Object params = map.get("customParams");
        if (params instanceof Map) {
            customParams.putAll((Map<String, Object>) params);
        }
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new LinkedHashMap<>() : customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    /** Adds a plug-in class (by name) to the opened form. */
    public void addCustPlugin(String className) {
        if (className != null && !custPlugins.contains(className)) {
            custPlugins.add(className);
        }
    }

    public List<String> getCustPlugins() {
        return new ArrayList<>(custPlugins);
    }
}
