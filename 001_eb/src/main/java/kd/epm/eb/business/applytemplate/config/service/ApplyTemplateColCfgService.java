/*
 * Reads and deletes the column configurations of an apply template through a lazily created
 * singleton. The query joins each configuration with its audit-trail entries, so one configuration
 * comes back as several rows. These rows are grouped by configuration id in query order, and each
 * group becomes one entity.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;

/**
 * 申报模板列权限配置 eb_applytemplate_colcfg 的读取和删除
 */
public class ApplyTemplateColCfgService {

    private static final String ENTITY = "eb_applytemplate_colcfg";
    private static final String FIELDS = "id, applytemplateid, applytemplatenumber, colkey, formtype, edittype, aggregate, "
            + "summarydisplay, entryentity.audittrailuse, entryentity.audittrailnum, entryentity.audittrail.id";

    /**
     * Holder idiom: the instance is created when getInstance is first called, and class
     * initialisation makes this thread-safe.
     */
    private static class InnerClass {
        private static final ApplyTemplateColCfgService instance = new ApplyTemplateColCfgService();
    }

    public static ApplyTemplateColCfgService getInstance() {
        return InnerClass.instance;
    }

    private ApplyTemplateColCfgService() {
    }

    /**
     * 模板的全部列配置，每个配置含其审计轨迹分录
     */
    public List<ApplyTemplateColCfgEntity> getColCfgListByTemplateIdFromDB(Long templateId) {
        QFilter filter = new QFilter("applytemplateid", "=", templateId);
        // LinkedHashMap keeps the colkey, formtype order of the first row of each id. Example:
        // rows (1, e1), (1, e2), (2, e1) give two entities, id 1 first with two entries.
        Map<Long, List<DynamicObject>> rowsById = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray(), "colkey, formtype")) {
            rowsById.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>(4)).add(row);
        }
        List<ApplyTemplateColCfgEntity> result = new ArrayList<>(rowsById.size());
        rowsById.values().forEach(rows -> result.add(ApplyTemplateColCfgEntity.convertToEntity2(rows)));
        return result;
    }

    /**
     * 删除模板的全部列配置
     */
    public void delete(Long templateId) {
        // Removes every configuration of the template in one call, whatever the column.
        DeleteServiceHelper.delete(ENTITY, new QFilter("applytemplateid", "=", templateId).toArray());
    }
}
