/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.DecimalProp: a decimal field (ZERO when empty). */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp() {
        setPropertyType(java.math.BigDecimal.class);
        setDefaultValue(java.math.BigDecimal.ZERO);
    }
}
