/* Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.MetadataServiceHelper: entity types, read from
   kd.bos.entity.EntityMetadataCache (metadata files or schema-free types). */
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
