/*
 * Handles RPA integration attachments in the platform bos_attachment table, where a row belongs to
 * an integration through billtype eb_rpa_integration and interid holding the integration id as a
 * string. filters builds that pair of conditions for every method; getXmlFileUrl picks the newest
 * XML attachment, deleteAttachment removes all attachments of the given integrations, and
 * copyAttachment duplicates rows onto another integration.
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
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * RPA 方案的附件（平台附件表 bos_attachment：billtype 为方案表单、interid 为方案id、name、url、type）
 */
public class RpaIntegrationAttachmentDao {

    public static final String ENTITY_NAME = "bos_attachment";

    public static final String BILL_TYPE = "eb_rpa_integration";

    private static final String FIELDS = "id,billtype,interid,name,url,type,size,createtime";

    /**
     * Holder class: the single instance is built on the first getInstance call.
     */
    private static class InnerClass {
        private static final RpaIntegrationAttachmentDao instance = new RpaIntegrationAttachmentDao();
    }

    public static RpaIntegrationAttachmentDao getInstance() {
        return InnerClass.instance;
    }

    private RpaIntegrationAttachmentDao() {
    }

    /**
     * interid is a string column, so callers turn ids into strings first; e.g. id 1001 is matched
     * as "1001".
     */
    private static QFilter[] filters(List<String> ids) {
        return new QFilter[]{new QFilter("billtype", QCP.equals, BILL_TYPE), new QFilter("interid", QCP.in, ids)};
    }

    /**
     * 方案的 XML 描述文件的地址（最近上传的 .xml 附件），没有时为 null
     */
    public String getXmlFileUrl(Long rpaIntegrationId) {
        List<String> ids = new ArrayList<>(1);
        ids.add(String.valueOf(rpaIntegrationId));
        // Sorted newest first, so the first match is the latest upload; a row counts as XML if its
        // name ends in .xml in any letter case or its type is xml, e.g. "Flow.XML".
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_NAME, FIELDS, filters(ids), "createtime desc");
        for (DynamicObject row : rows) {
            String name = row.getString("name");
            String type = row.getString("type");
            if ((name != null && name.toLowerCase().endsWith(".xml")) || "xml".equalsIgnoreCase(type)) {
                return row.getString("url");
            }
        }
        // No matching row, or no attachments at all, gives null.
        return null;
    }

    public void deleteAttachment(List<Long> rpaIntegrationIds) {
        // Null or empty input does nothing.
        if (rpaIntegrationIds == null || rpaIntegrationIds.isEmpty()) {
            return;
        }
        List<String> ids = new ArrayList<>(rpaIntegrationIds.size());
        rpaIntegrationIds.forEach(id -> ids.add(String.valueOf(id)));
        DeleteServiceHelper.delete(ENTITY_NAME, filters(ids));
    }

    /**
     * 复制方案的附件记录到新方案（文件地址相同）
     */
    public void copyAttachment(Long oldRpaIntegrationId, Long newRpaIntegrationId) {
        List<String> ids = new ArrayList<>(1);
        ids.add(String.valueOf(oldRpaIntegrationId));
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_NAME, FIELDS, filters(ids));
        // Nothing is saved when the source has no attachments.
        if (rows.isEmpty()) {
            return;
        }
        List<DynamicObject> copies = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Each copy gets a fresh id and the new integration's id as a string; name, url, type
            // and size carry over, and createtime is set to now, so a copied XML becomes the
            // newest candidate for getXmlFileUrl.
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            copy.set("id", GlobalIdUtil.genGlobalLongId());
            copy.set("billtype", BILL_TYPE);
            copy.set("interid", String.valueOf(newRpaIntegrationId));
            copy.set("name", row.getString("name"));
            copy.set("url", row.getString("url"));
            copy.set("type", row.getString("type"));
            copy.set("size", row.get("size"));
            copy.set("createtime", TimeServiceHelper.now());
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }
}
