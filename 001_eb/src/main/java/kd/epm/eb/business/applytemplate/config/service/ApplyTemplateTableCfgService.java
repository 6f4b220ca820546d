/*
 * Manages the table-configuration records in eb_applytemplate_tablecfg, each tied to a template
 * through applytemplateid. saveTableCfg replaces a template's configuration by deleting its
 * existing records before saving the new one. The read methods convert stored objects into
 * ApplyTemplateTableCfgEntity, which ApplyTemplateDimRangeService uses for table names and
 * columns. dropTable finds table names through the configuration records, so it must run before
 * deletes removes them for the same templates.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applyTemplate.helper.TableHelper;

/**
 * 申报模版配置
 */
public class ApplyTemplateTableCfgService {


    /**
     * 实例
     * @return ApplyTemplateTableCfgService
     */
    public static ApplyTemplateTableCfgService getInstance() {
        return new ApplyTemplateTableCfgService();
    }

    /**
     * 构造函数
     */
    private ApplyTemplateTableCfgService() {

    }

    /**
     * Deletes first, so a template never ends up with its old record next to the new one. Returns
     * the new record's id, or 0L.
     */
    public Long saveTableCfg(ApplyTemplateTableCfgEntity entity, long templateId) {
        delete(templateId);
        return save(entity);
    }

    /**
     * 删除
     * @param templateId 模版id
     */
    private void delete(long templateId) {
        QFilter filter = new QFilter("applytemplateid", "=", templateId);
        DeleteServiceHelper.delete("eb_applytemplate_tablecfg", filter.toArray());
    }
    /**
     * 删除
     * @param templateIds 模版ids
     */
    public void deletes(Set<Long> templateIds) {
        // Removes the records of every template id in the set through an "in" filter.
        QFilter filter = new QFilter("applytemplateid", "in", templateIds);
        DeleteServiceHelper.delete("eb_applytemplate_tablecfg", filter.toArray());
    }

    public void dropTable(Set<Long> templateIds) {
        List<ApplyTemplateTableCfgEntity> tableCfgList = getTableCfgList(templateIds);
        Set<String> tableNames = new HashSet<>(16);
        // Collected into a set, so a table name shared by several configs is dropped once.
        tableCfgList.forEach(t -> tableNames.add(t.getTablename()));
        TableHelper.dropTables(tableNames);
    }

    /**
     * 保存表配置
     * @param entity 表配置实体
     * @return Long
     */
    public Long save(ApplyTemplateTableCfgEntity entity) {
        DynamicObject dynamicObject = entity.convertToDynamic();
        Object[] save = SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        // Any result other than exactly one DynamicObject returns 0L instead of an id.
        if (save != null && save.length == 1) {
            if (!(save[0] instanceof DynamicObject)) {
                return 0L;
            }
            DynamicObject dynamicObjectObj = (DynamicObject) save[0];
            return dynamicObjectObj.getLong("id");
        } else {
            return 0L;
        }
    }

    /**
     * 获取指定模版的表配置
     * @param templateId 模版id
     * @return ApplyTemplateTableCfgEntity
     */
    public ApplyTemplateTableCfgEntity getTableCfgByTemplateId(Long templateId){
        QFilter filter = new QFilter("applytemplateid", "=", templateId);
        // Loads only the listed fields and converts them with convertToEntityNew. getTableCfgList
        // instead loads full objects through the business cache and uses convertToEntity.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "eb_applytemplate_tablecfg"
                ,"applytemplateid,columnjson,applytemplatenumber,tablename,creator,modifier,createdate,modifydate"
                , filter.toArray());
        return ApplyTemplateTableCfgEntity.convertToEntityNew(dynamicObject);
    }

    public List<ApplyTemplateTableCfgEntity> getTableCfgList(Set<Long> templateIds) {
        List<ApplyTemplateTableCfgEntity> result = new ArrayList<>(16);
        QFilter filter = new QFilter("applytemplateid", "in", templateIds);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_applytemplate_tablecfg", filter.toArray());
        for (DynamicObject value : dynamicObjectMap.values()) {
            ApplyTemplateTableCfgEntity applyTemplateTableCfgEntity = ApplyTemplateTableCfgEntity.convertToEntity(value);
            result.add(applyTemplateTableCfgEntity);
        }
        return result;
    }

}
