/* Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.form.control.FieldAp: the layout item of a field;
   its runtime control is the field's editor, keyed by this item and bound to the field's key. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private Field field;

    private boolean fireUpdEvt;

    private String lock;

    private String labelDirection;

    private boolean quickAddNew = true;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public String getLabelDirection() {
        return labelDirection;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit = field == null ? new FieldEdit() : field.createEditor();
        edit.setKey(getKey() != null ? getKey() : (field == null ? null : field.getKey()));
        edit.setFieldKey(field == null ? getKey() : field.getKey());
        if (field != null) {
            edit.setMustInput(field.isMustInput());
        }
        return edit;
    }
}
