/* Stand-in for the Kingdee Cosmic platform class kd.bos.base.BaseShowParameter: the show parameter of a base data or
   bill form, which adds the primary key of the object to open. */
package kd.bos.base;

import java.util.Map;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private Object pkId;

    /** A base show parameter filled from a map: formId, appId, caption, pageId, status, customParams and pkId. */
    public static BaseShowParameter createFormShowParameter(Map<String, Object> map) {
        BaseShowParameter p = new BaseShowParameter();
        p.fill(map);
        if (map != null && map.get("pkId") != null) {
            p.setPkId(map.get("pkId"));
        }
        return p;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
