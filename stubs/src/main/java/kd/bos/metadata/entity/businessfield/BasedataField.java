/* Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.entity.businessfield.BasedataField: a base data (F7)
   field; its runtime editor is a BasedataEdit. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {

    private String baseEntityId;

    private String displayProp = "name";

    private boolean viewDetail = true;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public boolean isViewDetail() {
        return viewDetail;
    }

    public void setViewDetail(boolean viewDetail) {
        this.viewDetail = viewDetail;
    }

    @Override
    public FieldEdit createEditor() {
        BasedataEdit edit = new BasedataEdit();
        edit.setDisplayProp(displayProp);
        return edit;
    }
}
