/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.TextProp: a text field. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp() {
        setPropertyType(String.class);
        setDefaultValue(null);
    }
}
