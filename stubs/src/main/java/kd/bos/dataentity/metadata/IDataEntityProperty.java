/* Stand-in for the Kingdee Cosmic platform interface kd.bos.dataentity.metadata.IDataEntityProperty: one property of
   an entity type: name, DB alias, display name, Java value type, owning type, and value access on an entity. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    boolean isDbIgnore();

    int getOrdinal();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
