/* Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.entity.commonfield.ComboItem: an item of a combo
   field in the design-time metadata (caption and value, as kd.bos.form.field.ComboItem). */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem extends kd.bos.form.field.ComboItem {

    private static final long serialVersionUID = 1L;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        super(caption, value);
    }
}
