/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.MulBasedataProp: several base data objects of
   one entity, held as rows with "fbasedataid" (the object) and "fbasedataid_id" (its id). */
package kd.bos.entity.property;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle {

    private String baseEntityId;
    private String displayProp = "name";
    private boolean mustInput;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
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

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public List<FilterField> createFilterFields(MainEntityType entityType) {
        return Collections.singletonList(FilterField.create(entityType, FieldProp.fullName(this, entityType) + ".fbasedataid.id", this));
    }

    /** "org" for organisations (bos_org), else "basedata". */
    @Override
    public String getFilterControlType() {
        return "bos_org".equals(getBaseEntityId()) ? "org" : "basedata";
    }
}
