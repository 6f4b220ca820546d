/* Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.org.OrgUnitServiceHelper: the organisation
   structure. The parent of each organisation per view type ("01" = administrative) is kept in memory, set by a test
   or example with setSuperiorOrg. */
package kd.bos.servicehelper.org;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OrgUnitServiceHelper {

    private static final Map<String, Map<Long, Long>> PARENTS = new ConcurrentHashMap<>();

    private OrgUnitServiceHelper() {
    }

    public static void setSuperiorOrg(String viewType, long orgId, long parentOrgId) {
        PARENTS.computeIfAbsent(viewType, k -> new ConcurrentHashMap<>()).put(orgId, parentOrgId);
    }

    public static void clear() {
        PARENTS.clear();
    }

    /** The direct parent of each given organisation in the view; organisations without a parent are left out. */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewType, Collection<Long> orgIds) {
        Map<Long, Long> result = new HashMap<>();
        Map<Long, Long> parents = PARENTS.get(viewType);
        if (parents == null || orgIds == null) {
            return result;
        }
        for (Long orgId : orgIds) {
            Long parent = orgId == null ? null : parents.get(orgId);
            if (parent != null) {
                result.put(orgId, parent);
            }
        }
        return result;
    }
}
