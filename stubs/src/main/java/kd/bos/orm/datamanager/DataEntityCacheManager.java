/* Stand-in for the Kingdee Cosmic platform class kd.bos.orm.datamanager.DataEntityCacheManager: drops the ORM's cached
   objects of an entity type. The in-memory store has no cache apart from the stored objects themselves (the
   "FromCache" loads read the store), so dropping records only which type was asked for. */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataEntityCacheManager {

    private static final Log log = LogFactory.getLog(DataEntityCacheManager.class);

    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    /** Drops the cached objects of the type (nothing is cached apart from the store). */
    public void removeByDt() {
        log.debug("cache of entity " + (type == null ? null : type.getName()) + " dropped");
    }

    /** Drops the cached filter results of the type (nothing is cached apart from the store). */
    public void removeByFilterDt() {
        log.debug("filter cache of entity " + (type == null ? null : type.getName()) + " dropped");
    }
}
