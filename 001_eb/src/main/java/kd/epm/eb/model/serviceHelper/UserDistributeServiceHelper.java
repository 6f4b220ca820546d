/*
 * Static entry points that each create a fresh UserDistributeSpreadLogic and return its result
 * unchanged, one keyed by a user id and one by a group id.
 */
package kd.epm.eb.model.serviceHelper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class UserDistributeServiceHelper {

    public  static Set<Long> queryAllGroupByUserId(long userId){
          UserDistributeSpreadLogic udsl = new UserDistributeSpreadLogic();
          return udsl.queryAllGroupByUserId(userId);
    }

    public  static DynamicObjectCollection queryAllUsersByGroupId(Object userGroupId){
        UserDistributeSpreadLogic udsl = new UserDistributeSpreadLogic();
        return udsl.queryAllUsersByGroupId(userGroupId);
    }
}
