/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.ItemClassProp: base data whose entity is
   chosen per row by the value of another field (the type property, an ItemClassTypeProp). */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private String typePropName;

    public ItemClassProp() {
    }

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
