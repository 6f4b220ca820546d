/*
 * Reads the platform table that links users to user groups. One query gives the groups a user
 * belongs to, and the other gives the users of a group ordered by user number.
 */
package kd.epm.eb.model.serviceHelper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户与用户组的关系（平台 bos_usergroupstaff：usergroup 用户组、user 用户）
 */
public class UserDistributeSpreadLogic {

    public static final String ENTITY = "bos_usergroupstaff";

    /**
     * 用户所在的全部用户组
     */
    public Set<Long> queryAllGroupByUserId(long userId) {
        Set<Long> groups = new HashSet<>(8);
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "usergroup.id as groupid", new QFilter("user", "=", userId).toArray());
        for (DynamicObject row : rows) {
            long groupId = row.getLong("groupid");
            // Rows whose group id reads as 0 are skipped, and the set drops repeated groups.
            if (groupId != 0L) {
                groups.add(groupId);
            }
        }
        return groups;
    }

    /**
     * 用户组下的用户：行字段 userid、usernumber、username
     */
    public DynamicObjectCollection queryAllUsersByGroupId(Object userGroupId) {
        // The fields are aliased to userid, usernumber and username, and the rows are sorted by
        // user number. userGroupId goes into the filter as given.
        return QueryServiceHelper.query(ENTITY, "user.id as userid,user.number as usernumber,user.name as username",
                new QFilter("usergroup", "=", userGroupId).toArray(), "user.number");
    }
}
