/* Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.entity.commonfield.TextField: a text field. */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {

    private int maxLength = 255;

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
