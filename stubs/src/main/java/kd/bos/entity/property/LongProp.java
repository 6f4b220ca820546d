/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.LongProp: a long integer field (0 when empty). */
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }
}
