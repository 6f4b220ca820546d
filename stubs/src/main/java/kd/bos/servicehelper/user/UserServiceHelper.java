/* Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.user.UserServiceHelper: user information. Users
   (id, number, name, main organisation) are kept in memory, set by a test or example with putUser. */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UserServiceHelper {

    private static final Map<Long, Map<String, Object>> USERS = new ConcurrentHashMap<>();

    private static final Map<Long, Long> MAIN_ORGS = new ConcurrentHashMap<>();

    private UserServiceHelper() {
    }

    public static void putUser(long id, String number, String name, long mainOrgId) {
        Map<String, Object> info = new HashMap<>();
        info.put("id", id);
        info.put("number", number);
        info.put("name", name);
        USERS.put(id, info);
        MAIN_ORGS.put(id, mainOrgId);
    }

    public static void clear() {
        USERS.clear();
        MAIN_ORGS.clear();
    }

    /** Maps with keys id, number, name for the known users among the ids. */
    public static List<Map<String, Object>> getUserInfoByID(Collection<Long> userIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (userIds == null) {
            return result;
        }
        for (Long id : userIds) {
            Map<String, Object> info = id == null ? null : USERS.get(id);
            if (info != null) {
                result.add(new HashMap<>(info));
            }
        }
        return result;
    }

    /** The main organisation of the user, 0 when unknown. */
    public static long getUserMainOrgId(long userId) {
        Long org = MAIN_ORGS.get(userId);
        return org == null ? 0L : org;
    }
}
