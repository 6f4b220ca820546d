/*
 * Stores data in a form's page cache as compressed Base64 text and reads it back, logging steps
 * and sizes through LogStats. Tree nodes and strings are written as text (JSON for nodes), then
 * GZIP-compressed and Base64-encoded. Other objects are first serialized to Base64, then
 * compressed and encoded again, and are read back with getUnZipObject. Most operations come in two
 * forms: one creates and logs its own LogStats, and one takes the caller's LogStats so several
 * steps share one log entry. On the write side, a null value, or an empty string for the string
 * form, removes the cache key instead of storing it.
 */
package kd.epm.eb.common.member.f7;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class F7TreeUtils {

    private final static Log log = LogFactory.getLog(F7TreeUtils.class);

    public static void cacheTreeNodeData(@NotNull IPageCache pageCache, @NotNull String cacheKey, TreeNode root) {
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            // The finally block logs the stats even when caching throws.
            cacheTreeNodeData(pageCache, cacheKey, root, stats);
        } finally {
            log.info(stats.toString());
        }
    }

    public static void cacheTreeNodeData(@NotNull IPageCache pageCache, @NotNull String cacheKey, TreeNode root, @NotNull LogStats stats) {
        if (root != null) {
            stats.addInfo("begin-cache-node");
            String _cacheTreeNode;
            _cacheTreeNode = SerializationUtils.toJsonString(root);
            // The length before compression is logged so it can be compared with cacheSize below.
            stats.addInfo("before-zip-size=" + _cacheTreeNode.length());
            try {
                // If compression fails, the plain JSON is cached; readers then log a decode error
                // and pass the raw text on to JSON parsing, which can still succeed.
                _cacheTreeNode = SerializationUtils.serializeToBase64(GZIPUtils.compress(_cacheTreeNode));
            } catch (Exception ex) {
                log.error("gzip-compress-error:", ex);
            }
            stats.add("end-zip");
            pageCache.put(cacheKey, _cacheTreeNode);
            stats.add("end-cache-node. cacheSize=" + _cacheTreeNode.length());
        } else {
            pageCache.remove(cacheKey);
            stats.add("end-remove-cache-node.");
        }
    }

    public static void cacheData(@NotNull IPageCache pageCache, @NotNull String cacheKey, Object object) {
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            cacheData(pageCache, cacheKey, object, stats);
        } finally {
            log.info(stats.toString());
        }
    }

    public static void cacheData(@NotNull IPageCache pageCache, @NotNull String cacheKey, Object object, @NotNull LogStats stats) {
        if (object != null) {
            stats.addInfo("begin-cache-node");
            String _cacheTreeNode = null;
            // getZipData returns null on any failure, and that null is still passed to put; only a
            // non-null result gets its size logged.
            _cacheTreeNode = getZipData(object, stats);
            pageCache.put(cacheKey, _cacheTreeNode);
            if (_cacheTreeNode != null) {
                stats.add("end-cache-node. cacheSize=" + _cacheTreeNode.length());
            }
        } else {
            pageCache.remove(cacheKey);
            stats.add("end-remove-cache-node.");
        }
    }

    public static void cacheData(@NotNull IPageCache pageCache, @NotNull String cacheKey, String cacheData) {
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            cacheData(pageCache, cacheKey, cacheData, stats);
        } finally {
            log.info(stats.toString());
        }
    }

    public static void cacheData(@NotNull IPageCache pageCache, @NotNull String cacheKey, String cacheData, @NotNull LogStats stats) {
        // An empty string counts as absent, like null, and clears the key.
        if (StringUtils.isNotEmpty(cacheData)) {
            stats.addInfo("begin-cache-data");
            stats.addInfo("before-zip-size=" + cacheData.length());
            try {
                // If compression fails, the uncompressed text is stored, and getCacheData later
                // logs the decode error and returns that text unchanged.
                cacheData = SerializationUtils.serializeToBase64(GZIPUtils.compress(cacheData));
            } catch (Exception ex) {
                log.error("gzip-compress-error:", ex);
            }
            stats.add("end-zip");
            pageCache.put(cacheKey, cacheData);
            stats.add("end-cache-data. cacheSize=" + cacheData.length());
        } else {
            pageCache.remove(cacheKey);
            stats.add("end-remove-cache-data.");
        }
    }

    public static TreeNode getCacheTreeNodeData(@NotNull IPageCache pageCache, @NotNull String cacheKey) {
        LogStats stats = new LogStats("budget-tree-log : ");
        stats.addInfo("begin-parse-node");
        TreeNode node = getCacheTreeNodeData(pageCache.get(cacheKey), stats);
        stats.add("end-parse-node");
        log.info(stats.toString());
        return node;
    }

    public static TreeNode getCacheTreeNodeData(@NotNull IPageCache pageCache, @NotNull String cacheKey, @NotNull LogStats stats) {
        stats.addInfo("begin-parse-node");
        TreeNode node = getCacheTreeNodeData(pageCache.get(cacheKey), stats);
        stats.add("end-parse-node");
        return node;
    }

    public static TreeNode getCacheTreeNodeData(String cacheTreeData) {
        LogStats stats = new LogStats("budget-tree-log : ");
        stats.addInfo("begin-parse-node");
        TreeNode node = getCacheTreeNodeData(cacheTreeData, stats);
        stats.add("end-parse-node");
        log.info(stats.toString());
        return node;
    }

    public static TreeNode getCacheTreeNodeData(String cacheTreeData, @NotNull LogStats stats) {
        // A missing or empty cache entry gives null without logging the unzip step.
        if (StringUtils.isEmpty(cacheTreeData)) {
            return null;
        }
        TreeNode node = null;
        //解压缩
        String _cacheTreeNode = cacheTreeData;
        try {
            // Reverses the write path: Base64 to bytes, then GZIP to the JSON string.
            _cacheTreeNode = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(_cacheTreeNode));
        } catch (Exception ex) {
            log.error("gzip-uncompress-error:", ex);
        }
        stats.add("end-gzip-node");
        //解析
        try {
            // A parse failure is logged and null is returned.
            node = (TreeNode) SerializationUtils.fromJsonString(_cacheTreeNode, TreeNode.class);
        } catch (Exception ex) {
            log.error("json-parse-error:", ex);
        }
        return node;

    }

    public static String getCacheData(IPageCache pageCache, String cacheKey) {
        if (pageCache == null || cacheKey == null) {
            return null;
        }

        LogStats stats = new LogStats("budget-tree-log : ");
        String cacheData = getCacheData(pageCache, cacheKey, stats);
        log.info(stats.toString());
        return cacheData;
    }

    public static String getCacheData(IPageCache pageCache, String cacheKey, LogStats stats) {
        // Null arguments give null instead of throwing.
        if (pageCache == null || cacheKey == null || stats == null) {
            return null;
        }

        stats.addInfo("begin-get-data");
        String cacheData = getCacheData(pageCache.get(cacheKey), stats);
        stats.add("end-get-data");
        return cacheData;
    }

    public static String getCacheData(String cacheTreeData, @NotNull LogStats stats) {
        if (StringUtils.isEmpty(cacheTreeData)) {
            return null;
        }
        //解压缩
        String _cacheTreeNode = cacheTreeData;
        stats.addInfo("before-unzip-size:" + _cacheTreeNode.length());

        try {
            _cacheTreeNode = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(_cacheTreeNode));
        } catch (Exception ex) {
            log.error("gzip-uncompress-error:", ex);
        }
        // Both sizes are logged; for an entry written by cacheData, the second one is the original
        // uncompressed length.
        stats.addInfo("after-unzip-size:" + _cacheTreeNode.length());
        stats.add("end-gzip-data");
        return _cacheTreeNode;
    }

    public static String getZipData(Object object) {
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            return getZipData(object, stats);
        } finally {
            log.info(stats.toString());
        }
    }

    public static String getZipData(Object object, @NotNull LogStats stats) {
        if (object == null) {
            return null;
        }
        stats.addInfo("begin-gzip-data");
        String _cacheData = null;
        try {
            // There are two layers: the object is serialized to Base64 text, then that text is
            // compressed and Base64-encoded again, and getUnZipObject removes the layers in
            // reverse order.
            _cacheData = SerializationUtils.serializeToBase64(object);
            stats.addInfo("after-serialize-size:" + _cacheData.length());
            _cacheData = SerializationUtils.serializeToBase64(GZIPUtils.compress(_cacheData));
            stats.addInfo("after-gzip-size:" + _cacheData.length());
        } catch (Exception ex) {
            log.error("gzip-uncompress-error:", ex);
            _cacheData = null;
        }
        stats.add("end-gzip-data");
        // The stats are logged here as well as by callers that log at the end, such as the
        // one-argument getZipData.
        log.info(stats.toString());
        return _cacheData;
    }

    public static <T> T getUnZipObject(String cacheData) {
        if (StringUtils.isEmpty(cacheData)) {
            return null;
        }
        LogStats stats = new LogStats("budget-tree-log : ");
        stats.addInfo("begin-unzip-object");
        stats.addInfo("before-size:" + cacheData.length());
        T _object = null;
        try {
            // The cast is unchecked, so a wrong T fails with ClassCastException where the caller
            // uses the result, not here.
            _object = (T) SerializationUtils.deSerializeFromBase64(GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(cacheData)));
        } catch (Exception ex) {
            log.error("gzip-uncompress-error:", ex);
        }
        stats.add("end-unzip-object");
        log.info(stats.toString());
        return _object;
    }

    public static <T> T getCacheObjectData(@NotNull IPageCache pageCache, @NotNull String cacheKey) {
        // These stats receive no entries, because getUnZipObject keeps and logs its own.
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            return getUnZipObject(pageCache.get(cacheKey));
        } finally {
            log.info(stats.toString());
        }
    }

    public static String nodeShowType(@NotNull Map<String, Object> nodeData, ShowTypeEnum showType) {
        // Any show type other than NUMBER or NAME, including null, shows both number and name.
        String[] showTypes = F7Constant.DEFAULT_SHOW_FIELDS;
        if (showType == ShowTypeEnum.NUMBER) {
            showTypes = F7Constant.SHOW_NUMBER;
        } else if (showType == ShowTypeEnum.NAME) {
            showTypes = F7Constant.SHOW_NAME;
        }
        String[] shows = new String[showTypes.length];
        for(int i=0;i<showTypes.length;i++){
            shows[i]=(String) nodeData.get(showTypes[i]);
        }
        // Values are joined with a space; number "1001" and name "Cash" give "1001 Cash", the same
        // form that MemberTreeNode splits at its first space.
        return StringUtils.join(shows,' ');
    }
}
