/*
 * Data access for the organizations attached to an RPA integration in eb_rpa_entityref: bulk
 * delete by integration ids and copy of one integration's rows to another. copy reads the rows
 * with a query, builds new objects carrying fresh ids and the new integration id, and saves them
 * in one call.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * RPA 方案适用的组织（eb_rpa_entityref：rpainte 方案、entity 组织成员、entitynumber、scope 范围）
 */
public class RpaEntityRefDao {

    public static final String ENTITY_NAME = "eb_rpa_entityref";

    private static final String FIELDS = "id,rpainte,entity,entitynumber,scope";

    /**
     * Holder class: the single instance is built on the first getInstance call.
     */
    private static class InnerClass {
        private static final RpaEntityRefDao instance = new RpaEntityRefDao();
    }

    public static RpaEntityRefDao getInstance() {
        return InnerClass.instance;
    }

    private RpaEntityRefDao() {
    }

    public void deleteByRpaIntegration(List<Long> rpaIntegrationIds) {
        // Null or empty input returns without calling delete, so no empty IN filter is issued.
        if (rpaIntegrationIds == null || rpaIntegrationIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter("rpainte", QCP.in, rpaIntegrationIds).toArray());
    }

    /**
     * Each copy gets a new global id and points at newRpaIntegrationId, taking entity,
     * entitynumber and scope as they are; the source rows stay in place, and nothing is saved when
     * the source has none.
     */
    public void copy(Long oldRpaIntegrationId, Long newRpaIntegrationId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_NAME, FIELDS,
                new QFilter("rpainte", QCP.equals, oldRpaIntegrationId).toArray());
        if (rows.isEmpty()) {
            return;
        }
        List<DynamicObject> copies = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            copy.set("id", GlobalIdUtil.genGlobalLongId());
            copy.set("rpainte", newRpaIntegrationId);
            copy.set("entity", row.getLong("entity"));
            copy.set("entitynumber", row.getString("entitynumber"));
            copy.set("scope", row.get("scope"));
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }
}
