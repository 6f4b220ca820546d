/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.DateProp: a date field. */
package kd.bos.entity.property;

public class DateProp extends FieldProp {

    public DateProp() {
        setPropertyType(java.util.Date.class);
        setDefaultValue(null);
    }
}
