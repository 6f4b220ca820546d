/* Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.permission.PermissionServiceHelper: functional
   permissions. Grants are kept in memory (set by a test or example): a user holds a permission item on an entity of an
   app, either for one dimension object (e.g. a model, dimension type "epm_model") or for "DIM_NULL" (no dimension),
   and holds organisations per permission item. An administrator (setAdmin) holds every permission. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PermissionServiceHelper {

    private static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();

    private static final Map<String, Set<Long>> PERMISSION_ORGS = new ConcurrentHashMap<>();

    private static final Set<Long> ADMINS = ConcurrentHashMap.newKeySet();

    private PermissionServiceHelper() {
    }

    public static void setAdmin(long userId, boolean admin) {
        if (admin) {
            ADMINS.add(userId);
        } else {
            ADMINS.remove(userId);
        }
    }

    public static void grant(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        GRANTS.add(grantKey(userId, dimType, dimId, appId, entityNum, permItemId));
    }

    public static void revoke(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        GRANTS.remove(grantKey(userId, dimType, dimId, appId, entityNum, permItemId));
    }

    public static void grantOrgs(long userId, String appId, String entityNum, String permItemId, List<Long> orgIds) {
        PERMISSION_ORGS.computeIfAbsent(orgKey(userId, appId, entityNum, permItemId), k -> ConcurrentHashMap.newKeySet())
                .addAll(orgIds);
    }

    public static void clear() {
        GRANTS.clear();
        PERMISSION_ORGS.clear();
        ADMINS.clear();
    }

    /** 1 when the user holds the permission, 0 otherwise. */
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        if (ADMINS.contains(userId)) {
            return 1;
        }
        return GRANTS.contains(grantKey(userId, dimType, dimId, appId, entityNum, permItemId)) ? 1 : 0;
    }

    /** The organisations where the user holds the permission item. */
    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        Set<Long> orgs = PERMISSION_ORGS.get(orgKey(userId, appId, entityNum, permItemId));
        return orgs == null ? new ArrayList<>() : new ArrayList<>(orgs);
    }

    public static boolean isAdminUser(long userId) {
        return ADMINS.contains(userId);
    }

    private static String grantKey(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        return userId + "|" + dimType + "|" + dimId + "|" + appId + "|" + entityNum + "|" + permItemId;
    }

    private static String orgKey(long userId, String appId, String entityNum, String permItemId) {
        return userId + "|" + appId + "|" + entityNum + "|" + permItemId;
    }
}
