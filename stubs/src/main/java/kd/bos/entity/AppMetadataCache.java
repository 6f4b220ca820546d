/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.AppMetadataCache: the deployed applications. They are
   kept in memory, registered by a test or example with putAppInfo, and found by id or by number; null when absent. */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppMetadataCache {

    private static final Map<String, AppInfo> BY_ID = new ConcurrentHashMap<>();

    private static final Map<String, AppInfo> BY_NUMBER = new ConcurrentHashMap<>();

    private AppMetadataCache() {
    }

    public static void putAppInfo(AppInfo app) {
        if (app.getId() != null) {
            BY_ID.put(app.getId(), app);
        }
        if (app.getNumber() != null) {
            BY_NUMBER.put(app.getNumber(), app);
        }
    }

    public static void clear() {
        BY_ID.clear();
        BY_NUMBER.clear();
    }

    public static AppInfo getAppInfo(String appIdOrNumber) {
        if (appIdOrNumber == null) {
            return null;
        }
        AppInfo app = BY_ID.get(appIdOrNumber);
        return app != null ? app : BY_NUMBER.get(appIdOrNumber);
    }
}
