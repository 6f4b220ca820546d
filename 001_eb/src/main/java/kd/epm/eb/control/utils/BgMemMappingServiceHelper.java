/*
 * Loads member-mapping schemes of the eb_bgmembmap entity and keeps them in a static, process-wide
 * map keyed by business model id and scheme id. queryCacheByMapping first serves the ids found in
 * that map, then sends the rest in one batch to load. load reads those records through
 * BusinessDataServiceHelper.loadFromCache and builds one BgItemMapping per record, with its entry
 * rows, and the results are stored back in the map. clearCache empties the map for every model at
 * once, so later queries reload from the data service.
 */
package kd.epm.eb.control.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.impl.model.BgItemMapping;

/**
 * 维度成员映射方案（eb_bgmembmap：number, dimension 维度编码, entryentity[srcmemberid, srcmembernumber,
 * bgmemberid, bgmembernumber, bgmembername, acmemberid, acmembernumber, acmembername]）的读取，按业务模型缓存。
 */
public class BgMemMappingServiceHelper {

    public static final String ENTITY = "eb_bgmembmap";

    /**
     * Shared by all callers and threads. Keys come from key(model, id), so the same scheme id
     * loaded under two models is cached twice.
     */
    private static final Map<String, BgItemMapping> CACHE = new ConcurrentHashMap<>(16);

    private BgMemMappingServiceHelper() {
    }

    public static Map<Long, BgItemMapping> queryCacheByMapping(BizModel model, Set<Long> mappingIds) {
        Map<Long, BgItemMapping> result = new HashMap<>(16);
        if (mappingIds == null || mappingIds.isEmpty()) {
            return result;
        }
        // Ids already cached are answered directly, and only the misses reach the data service, in
        // a single batch.
        Set<Long> toLoad = new HashSet<>(mappingIds.size());
        for (Long id : mappingIds) {
            BgItemMapping cached = CACHE.get(key(model, id));
            if (cached != null) {
                result.put(id, cached);
            } else {
                toLoad.add(id);
            }
        }
        if (!toLoad.isEmpty()) {
            // Ids for which the data service returns no record are neither cached nor put in the
            // result. The result can then hold fewer keys than mappingIds, and those ids are asked
            // for again on each call.
            for (BgItemMapping mapping : load(model, toLoad).values()) {
                CACHE.put(key(model, mapping.getId()), mapping);
                result.put(mapping.getId(), mapping);
            }
        }
        return result;
    }

    /**
     * 映射方案修改后清除缓存
     */
    public static void clearCache() {
        CACHE.clear();
    }

    private static String key(BizModel model, Long id) {
        // A null model maps to "0". For example, model 12 with scheme 5 gives "12!5", while no
        // model with scheme 5 gives "0!5".
        return (model == null ? "0" : String.valueOf(model.getId())) + "!" + id;
    }

    private static Map<Long, BgItemMapping> load(BizModel model, Collection<Long> ids) {
        Map<Long, BgItemMapping> result = new HashMap<>(ids.size());
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(ids.toArray(), ENTITY);
        for (DynamicObject obj : objs.values()) {
            String dimNumber = obj.getString("dimension");
            // Without a model the dimension stays null, and each member built below then gets a
            // null dimension.
            Dimension dim = model == null ? null : model.getDimension(dimNumber);
            BgItemMapping mapping = new BgItemMapping(obj.getLong("id"), obj.getString("number"), dimNumber);
            DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
            if (entries != null) {
                for (DynamicObject e : entries) {
                    Member bg = member(e.getLong("bgmemberid"), e.getString("bgmembername"), e.getString("bgmembernumber"), dim);
                    // The ac member is built only when its number is present; a row without one
                    // passes null as ac to addEntry.
                    Member ac = e.getString("acmembernumber") == null ? null
                            : member(e.getLong("acmemberid"), e.getString("acmembername"), e.getString("acmembernumber"), dim);
                    mapping.addEntry(e.getLong("srcmemberid"), e.getString("srcmembernumber"), bg, ac);
                }
            }
            result.put(mapping.getId(), mapping);
        }
        return result;
    }

    private static Member member(Long id, String name, String number, Dimension dim) {
        Member m = new Member(id, name, number);
        m.setDimension(dim);
        return m;
    }
}
