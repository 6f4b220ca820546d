/* Plain implementation of the Kingdee Cosmic platform interface kd.bos.form.IPageCache (the platform keeps it in
   the session store): a map of strings per page; big objects are kept apart. */
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private final String pageId;

    private final Map<String, String> values = new ConcurrentHashMap<>();

    private final Map<String, String> bigObjects = new ConcurrentHashMap<>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return key == null ? null : values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        if (key != null) {
            values.remove(key);
        }
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public String getBigObject(String key) {
        return key == null ? null : bigObjects.get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        if (value == null) {
            bigObjects.remove(key);
        } else {
            bigObjects.put(key, value);
        }
    }
}
