/* Stand-in for the Kingdee Cosmic platform interface kd.bos.dataentity.metadata.IDataEntityType: the description of
   an entity (or entry) type: its name, table alias, parent type and properties. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    String getAlias();

    LocaleString getDisplayName();

    boolean isDbIgnore();

    String getDBRouteKey();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getProperty(String name);

    IDataEntityProperty getPrimaryKey();

    Object createInstance();
}
