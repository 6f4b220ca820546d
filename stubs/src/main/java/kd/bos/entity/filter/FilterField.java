/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.filter.FilterField: a field that a filter grid offers,
   with its full name (entry fields as "entry.field") and the compare types it accepts. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterField {

    private final String fullFieldName;

    private final IDataEntityProperty fieldProp;

    private String caption;

    private List<CompareType> compareTypes;

    public FilterField(String fullFieldName, IDataEntityProperty fieldProp, List<CompareType> compareTypes) {
        this.fullFieldName = fullFieldName;
        this.fieldProp = fieldProp;
        this.compareTypes = compareTypes == null ? new ArrayList<>() : new ArrayList<>(compareTypes);
        if (fieldProp != null && fieldProp.getDisplayName() != null) {
            this.caption = fieldProp.getDisplayName().toString();
        } else {
            this.caption = fullFieldName;
        }
    }

    /** A filter field for the property, with the compare types that fit its value type. */
    public static FilterField create(MainEntityType entityType, String fullFieldName, IDataEntityProperty fieldProp) {
        Class<?> type = fieldProp == null ? null : fieldProp.getPropertyType();
        return new FilterField(fullFieldName, fieldProp, CompareType.forValueType(type));
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public String getFieldName() {
        return fieldProp == null ? fullFieldName : fieldProp.getName();
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }

    public void setCompareTypes(List<CompareType> compareTypes) {
        this.compareTypes = compareTypes;
    }

    /** The column description sent to a filter grid: fieldName, caption and compareTypes (an ArrayList of CompareTypeDto). */
    public Map<String, Object> createFilterColumn() {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fullFieldName);
        column.put("caption", caption);
        ArrayList<CompareTypeDto> dtos = new ArrayList<>();
        for (CompareType t : compareTypes) {
            dtos.add(t.toDto());
        }
        column.put("compareTypes", dtos);
        return column;
    }
}
