/* Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.entity.commonfield.Field: a field of the design-time
   metadata; it keeps what is set on it and makes the edit control its layout item shows. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityItem;

public class Field extends EntityItem {

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The runtime edit control of this field. */
    public FieldEdit createEditor() {
        return new FieldEdit();
    }
}
