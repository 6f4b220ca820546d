/* Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.form.ControlAp: a layout item of a form (id, key,
   name, style) that builds its runtime control. */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp {

    private String id;

    private String key;

    private LocaleString name;

    private Style style;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The runtime control of this layout item, keyed by the item's key. */
    public abstract Control buildRuntimeControl();
}
