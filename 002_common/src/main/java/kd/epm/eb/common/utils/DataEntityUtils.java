/*
 * Adjusts entity metadata at run time. It copies a base-data entity's properties onto a dynamic
 * type, drops older same-named properties from a main entity type, and logs a type's property
 * count at debug level. makeUnmodifiable changes nothing on the type and only writes that log
 * line.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 运行时修改实体元数据
 */
public class DataEntityUtils {

    private static final Log log = LogFactory.getLog(DataEntityUtils.class);

    private DataEntityUtils() {
    }

    /** 把基础资料实体的属性注册到类型上（已有同名属性的跳过） */
    public static void registerProperties(DynamicObjectType type, String baseDataEntity) {
        if (type == null || baseDataEntity == null) {
            return;
        }
        MainEntityType baseType = EntityMetadataCache.getDataEntityType(baseDataEntity);
        // A null from the metadata cache leaves the target type unchanged.
        if (baseType == null) {
            return;
        }
        for (IDataEntityProperty prop : baseType.getProperties()) {
            // Names already on the target are skipped, so repeated calls add nothing new and the
            // target's own definitions are kept.
            if (!type.getProperties().containsKey(prop.getName())) {
                type.addProperty(prop);
            }
        }
    }

    /**
     * 类型在运行时被追加了属性：记录当前属性数，供元数据排查
     */
    public static void makeUnmodifiable(IDataEntityType type) {
        if (type != null && log.isDebugEnabled()) {
            log.debug("runtime entity type " + type.getName() + " properties = " + type.getProperties().size());
        }
    }

    /**
     * 移除主实体上与新属性同名的旧属性（运行时重复注册留下的失效项），保留新属性
     */
    public static void removeMaimEntityInvalidataPropItem(MainEntityType mainType, IDataEntityProperty newProp) {
        if (mainType == null || newProp == null) {
            return;
        }
        DataEntityPropertyCollection props = mainType.getProperties();
        // Matches are gathered first and removed afterwards, so the collection is not modified
        // while it is being iterated.
        List<IDataEntityProperty> stale = new ArrayList<>(1);
        for (IDataEntityProperty prop : props) {
            // The identity check keeps newProp itself and removes only other instances with the
            // same name; two older copies plus the new one leave just the new one.
            if (prop != newProp && prop.getName() != null && prop.getName().equals(newProp.getName())) {
                stale.add(prop);
            }
        }
        props.removeAll(stale);
    }
}
