/*
 * Saves two users and two user groups and links them through bos_usergroupstaff rows. Then checks
 * UserDistributeServiceHelper's lookups both ways: user to group ids, and group to user rows.
 */
package kd.epm.eb.model.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class UserDistributeServiceHelperTest {

    /**
     * Saves a record with the given number and a name derived from it; callers read the id from
     * the returned object afterwards.
     */
    private static DynamicObject saved(String entity, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        o.set("name", number + "-name");
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static void link(DynamicObject user, DynamicObject group) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bos_usergroupstaff");
        o.set("user", user);
        o.set("usergroup", group);
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    /** K2: groups of a user and users of a group, both ways through bos_usergroupstaff */
    @Test
    void groupsAndUsers() {
        // A fresh global id as suffix keeps these numbers apart from rows saved by earlier runs.
        String tag = String.valueOf(DB.genGlobalLongId());
        DynamicObject u1 = saved("bos_user", "u1" + tag);
        DynamicObject u2 = saved("bos_user", "u2" + tag);
        DynamicObject g1 = saved("bos_usrgrp", "g1" + tag);
        DynamicObject g2 = saved("bos_usrgrp", "g2" + tag);
        // u1 belongs to g1 and g2, u2 to g1 only.
        link(u1, g1);
        link(u1, g2);
        link(u2, g1);
        Set<Long> expect = new HashSet<>();
        expect.add(g1.getLong("id"));
        expect.add(g2.getLong("id"));
        assertEquals(expect, UserDistributeServiceHelper.queryAllGroupByUserId(u1.getLong("id")));
        DynamicObjectCollection users = UserDistributeServiceHelper.queryAllUsersByGroupId(g1.getLong("id"));
        // g1 yields u1's row first and u2's second, with usernumber and userid columns; an id no
        // user has gives an empty set, not null.
        assertEquals(2, users.size());
        assertEquals("u1" + tag, users.get(0).getString("usernumber"));
        assertEquals(u2.getLong("id"), users.get(1).getLong("userid"));
        assertTrue(UserDistributeServiceHelper.queryAllGroupByUserId(DB.genGlobalLongId()).isEmpty());
    }
}
