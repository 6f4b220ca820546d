/* Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.form.Style: the style of a layout item. */
package kd.bos.metadata.form;

public class Style {

    private Margin margin;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }
}
