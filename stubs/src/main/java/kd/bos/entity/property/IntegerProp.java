/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.IntegerProp: an integer field (0 when empty). */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp() {
        setPropertyType(Integer.class);
        setDefaultValue(0);
    }
}
