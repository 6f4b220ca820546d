/* Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.entity.businessfield.MulBasedataField: a
   multi-select base data field. */
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField extends BasedataField {

    private int basedataEditStyle;

    public int getBasedataEditStyle() {
        return basedataEditStyle;
    }

    public void setBasedataEditStyle(int basedataEditStyle) {
        this.basedataEditStyle = basedataEditStyle;
    }
}
