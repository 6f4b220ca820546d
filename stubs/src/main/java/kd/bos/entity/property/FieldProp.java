/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.FieldProp: a plain field of an entity (the
   base of the text, number, date, boolean and combo fields). */
package kd.bos.entity.property;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {

    private boolean mustInput;
    private String fieldName;

    public FieldProp() {
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The DB column (the alias). */
    public String getFieldName() {
        return fieldName == null ? getAlias() : fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public List<FilterField> createFilterFields(MainEntityType entityType) {
        return Collections.singletonList(FilterField.create(entityType, fullName(this, entityType), this));
    }

    @Override
    public String getFilterControlType() {
        Class<?> t = getPropertyType();
        if (this instanceof ComboProp) {
            return "combo";
        }
        if (Boolean.class.equals(t)) {
            return "checkbox";
        }
        if (Number.class.isAssignableFrom(t)) {
            return "number";
        }
        return java.util.Date.class.isAssignableFrom(t) ? "date" : "text";
    }

    /** The name of the field as a filter reaches it: "entry.field" for entry fields, "entry.subentry.field" deeper. */
    static String fullName(kd.bos.dataentity.metadata.IDataEntityProperty p, MainEntityType entityType) {
        String name = p.getName();
        kd.bos.dataentity.metadata.IDataEntityType owner = p.getParent();
        while (owner != null && owner != entityType && !(owner instanceof MainEntityType)) {
            name = owner.getName() + "." + name;
            owner = owner.getParent();
        }
        return name;
    }
}
