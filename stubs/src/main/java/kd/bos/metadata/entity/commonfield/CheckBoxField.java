/* Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.entity.commonfield.CheckBoxField: a check box field. */
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {

    private int showStyle;

    public int getShowStyle() {
        return showStyle;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }
}
