/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.BooleanProp: a check box field (false when empty). */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
        setPropertyType(Boolean.class);
        setDefaultValue(false);
    }
}
