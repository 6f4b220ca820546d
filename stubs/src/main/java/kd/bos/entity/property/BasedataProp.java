/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.BasedataProp: a field referencing one object
   of a base data entity (baseEntityId); its id is also readable as "<name>_id" (refIdProp). */
package kd.bos.entity.property;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {

    private String baseEntityId;
    private String displayProp = "name";
    private String numberProp = "number";
    private DynamicProperty refIdProp;
    private String refIdPropName;
    private boolean mustInput;

    public BasedataProp() {
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    public DynamicProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getRefIdPropName() {
        return refIdPropName == null ? getName() + "_id" : refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The number property of the referenced entity type. */
    public DynamicProperty getNumbProp() {
        DynamicObjectType t = getDynamicComplexPropertyType();
        return t == null || numberProp == null ? null : t.getProperty(numberProp);
    }

    /** The display (name) property of the referenced entity type. */
    public DynamicProperty getDispProp() {
        DynamicObjectType t = getDynamicComplexPropertyType();
        return t == null || displayProp == null ? null : t.getProperty(displayProp);
    }

    @Override
    public List<FilterField> createFilterFields(MainEntityType entityType) {
        return Collections.singletonList(FilterField.create(entityType, FieldProp.fullName(this, entityType) + ".id", this));
    }

    /** "org" for organisations (bos_org), else "basedata". */
    @Override
    public String getFilterControlType() {
        return "bos_org".equals(getBaseEntityId()) ? "org" : "basedata";
    }
}
