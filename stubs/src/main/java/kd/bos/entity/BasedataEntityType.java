/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.BasedataEntityType: a base data entity, with the names
   of its number and name properties ("number" and "name" unless the metadata file says otherwise). */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private String numberProperty = "number";
    private String nameProperty = "name";

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
