/*
 * Finds approvers from reference users by administrative relation. Only the direct-superior
 * relation is resolved, by reading each user's superior from their position entries. Any other
 * relation logs a warning and yields no users.
 */
package kd.epm.eb.business.centralapproval;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.centralapproval.ApproverRelationEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 按行政关系取审批人：用户 bos_user 的任职分录 entryentity {superior 直接上级}
 */
public class GetUsersUtil {

    private static final Log log = LogFactory.getLog(GetUsersUtil.class);

    private static class InnerClass {
        private static final GetUsersUtil instance = new GetUsersUtil();
    }

    public static GetUsersUtil getInstance() {
        return InnerClass.instance;
    }

    private GetUsersUtil() {
    }

    /**
     * @param userIds     参照人
     * @param relation    行政关系
     * @param includeSelf 结果中是否保留参照人自己
     * @return 审批人
     */
    public Set<Long> getUsersByType(Set<Long> userIds, ApproverRelationEnum relation, boolean includeSelf) {
        Set<Long> result = new HashSet<>(16);
        // Null or empty inputs give an empty set without querying.
        if (userIds == null || userIds.isEmpty() || relation == null) {
            return result;
        }
        if (relation == ApproverRelationEnum.DIRECT_SUPERIOR) {
            for (DynamicObject row : QueryServiceHelper.query("bos_user", "id, entryentity.superior as superior",
                    new QFilter("id", "in", userIds).toArray())) {
                // There is one row per position entry, so a user with several entries can add
                // several superiors. Empty superior ids are dropped.
                long superior = row.getLong("superior");
                if (IDUtils.isNotEmptyLong(superior)) {
                    result.add(superior);
                }
            }
        } else {
            log.warn("approver relation {} is not supported, users {}", relation, userIds);
        }
        // When self is excluded, any reference user who is also another reference user's superior
        // is removed as well. For example, users {1,2}, where 2 is the superior of 1, give an
        // empty set.
        if (!includeSelf) {
            result.removeAll(userIds);
        }
        return result;
    }
}
