/* Stand-in for the Kingdee Cosmic platform interface kd.bos.entity.property.IFieldHandle: a field that can offer
   itself as filter fields of the filter grid. */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {

    List<FilterField> createFilterFields(MainEntityType entityType);

    /** The kind of filter control ("text", "number", "date", "combo", "basedata", "org", ...). */
    String getFilterControlType();
}
