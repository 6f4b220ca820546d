/*
 * Loads the mapping from form operations to permission items once from a classpath properties file
 * and serves it through a singleton. getPermItem builds it lazily with double-checked locking on
 * the volatile field, and loadPermItem groups each key by the text before its last dot. The outer
 * map is wrapped as unmodifiable.
 */
package kd.epm.eb.common.permission;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 表单操作与权限项的对应：资源 eb-permitem.properties 中每行为
 * {表单}.{操作key}=实体@权限项id@权限项描述
 */
public class EBPermissionUtils {

    private static final Log log = LogFactory.getLog(EBPermissionUtils.class);

    private static final String RESOURCE = "eb-permitem.properties";

    private static final EBPermissionUtils INSTANCE = new EBPermissionUtils();

    private volatile PermItem permItem;

    public static EBPermissionUtils getInstance() {
        return INSTANCE;
    }

    private EBPermissionUtils() {
    }

    public PermItem getPermItem() {
        // The volatile read plus the second null check inside the lock make concurrent first calls
        // load the file only once and all see the same built PermItem.
        if (permItem == null) {
            synchronized (this) {
                if (permItem == null) {
                    permItem = loadPermItem();
                }
            }
        }
        return permItem;
    }

    private static PermItem loadPermItem() {
        Map<String, Map<String, String>> map = new LinkedHashMap<>(16);
        // A missing resource or a read error leaves the map empty instead of throwing; the error
        // is only logged.
        try (InputStream in = EBPermissionUtils.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in != null) {
                Properties props = new Properties();
                props.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                for (String key : props.stringPropertyNames()) {
                    int index = key.lastIndexOf('.');
                    // Keys with no dot, or a dot at the start, are skipped; for key form.op.save
                    // the form part is form.op and the operation key is save.
                    if (index <= 0) {
                        continue;
                    }
                    map.computeIfAbsent(key.substring(0, index), k -> new LinkedHashMap<>(8))
                            .put(key.substring(index + 1), props.getProperty(key));
                }
            }
        } catch (IOException e) {
            log.error("load " + RESOURCE + " error", e);
        }
        return new PermItem(map);
    }

    /** 表单 -> 操作key -> "实体@权限项id@描述" */
    public static class PermItem {

        private final Map<String, Map<String, String>> permItemsMap;

        PermItem(Map<String, Map<String, String>> permItemsMap) {
            // Only the outer map is wrapped; the inner per-form maps stay modifiable.
            this.permItemsMap = Collections.unmodifiableMap(permItemsMap);
        }

        public Map<String, Map<String, String>> getPermItemsMap() {
            return permItemsMap;
        }
    }
}
