/*
 * Reads and writes integration schemes in eb_rpa_integration, converting rows to RpaIntegration
 * models and back, and offers lookups by id, model, number, category and status. Delete removes
 * the sheet rows, entity-ref rows and the scheme in one transaction, then removes attachments
 * after it closes. Copy builds a disabled scheme whose name and number get a unique "copy" suffix.
 * It saves that scheme and copies entity refs and sheets in one transaction, then copies
 * attachments. Batch updates of status and category stamp the current user and time. The single
 * instance is reached through getInstance.
 */
package kd.epm.eb.business.rpa.dao;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaIntegration;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.beanutils.BeanUtils;

public class RpaIntegrationDao {

    private static final Log log = LogFactory.getLog(RpaIntegrationDao.class);
    private static final String ENTITY_NAME = "eb_rpa_integration";

    // 复制时名称和编码的最大字数
    private static final int MAX_NUMBER_COUNT = 50;

    private static class InnerClass {
        private static final RpaIntegrationDao instance = new RpaIntegrationDao();
    }

    public static RpaIntegrationDao getInstance() {
        return RpaIntegrationDao.InnerClass.instance;
    }

    private RpaIntegrationDao() {
    }

    /**
     * 根据主键查询
     *
     * @param id 方案id
     * @return RpaIntegration
     */
    public RpaIntegration load(Long id) {
        // Throws KDBizException rather than returning null when no scheme has this id.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("当前方案不存在。", "RpaIntegrationDao_1", "epm-eb-business", new Object[0]));
        }
        return transToModel(dynamicObject);
    }

    /**
     * 查询该模型下指定编码的IntegrationRpa
     */
    public DynamicObjectCollection load(Long modelId, List<String> numbers) {
        // Both conditions are ANDed; the result is plain query rows holding only id, model,
        // bizmodel and number.
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and(new QFilter("number", QCP.in, numbers));

        return QueryServiceHelper.query(ENTITY_NAME, "id, model, bizmodel, number", qFilter.toArray());
    }

    /**
     * 查询该模型下的所有IntegrationRpa
     */
    public DynamicObjectCollection loadByModel(Long modelId) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);

        return QueryServiceHelper.query(ENTITY_NAME, "id,name", new QFilter[]{qFilter});
    }

    /**
     * 是否存在指定id的RPA填报集成方案
     */
    public boolean checkRpaIntegrationExisted(Long id) {
        QFilter q1 = new QFilter("id", QCP.equals, id);
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{q1});
    }

    /**
     * 查询rpa填报集成方案的状态
     */
    public DynamicObjectCollection queryStatus(List<Long> ids) {
        String selectFields = "id, status";
        QFilter qFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query(ENTITY_NAME, selectFields, new QFilter[]{qFilter});
    }

    /**
     * 查询bizModel
     */
    public Long queryBizModel(Long id) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, "bizmodel", new QFilter[]{new QFilter("id", QCP.equals, id)});
        return dynamicObject.getLong("bizmodel");
    }

    /**
     * 检查指定分类下是否存在rpa填报集成方案
     */
    public boolean queryExistedIntegrationByCateId(List<Long> cateIds) {
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{new QFilter("cateid", QCP.in, cateIds)});
    }

    /**
     * 查询选择的方案是否是ZIP导出
     */
    public boolean queryIsZipExport(Long id) {
        QFilter qFilter = new QFilter("id", QCP.equals, id);
        // True only when the scheme exists and its type equals the ZIP export value.
        qFilter.and("type", QCP.equals, RpaConstants.ExportType.ZIP.getValue());
        return QueryServiceHelper.exists(ENTITY_NAME, qFilter.toArray());
    }

    /**
     * 检查rpa填报集成方案的编码是否存在
     */
    public boolean checkNumberExisted(Long id, Long modelId, String number) {
        // Numbers must be unique within a model. When id is non-empty, as for an existing scheme,
        // that scheme is excluded, so keeping its own number is not a conflict. With an empty id,
        // any match counts.
        QFBuilder qb = new QFBuilder();
        qb.add("model", QCP.equals, modelId);
        qb.add("number", QCP.equals, number);
        if (IDUtils.isNotEmptyLong(id)) {
            qb.add(new QFilter("id", QCP.not_equals, id));
        }
        return QueryServiceHelper.exists(ENTITY_NAME, qb.toArrays());
    }

    /**
     * 根据id查询方案的状态
     *
     * @param id 方案id
     */
    public RpaConstants.Status queryRpaIntegrationStatus(Long id) {
        // Returns null when no scheme matches. Any status other than the ENABLE value, including
        // an empty one, is reported as DISABLE.
        DynamicObject integration = QueryServiceHelper.queryOne(ENTITY_NAME, "status", new QFilter[]{new QFilter("id", QCP.equals, id)});
        if (integration == null) {
            return null;
        }

        if (RpaConstants.Status.ENABLE.getValue().equals(integration.getString("status"))) {
            return RpaConstants.Status.ENABLE;
        } else {
            return RpaConstants.Status.DISABLE;
        }
    }

    /**
     * 更新RPA填报集成方案的状态
     */
    public void updateStatus(RpaConstants.Status status, List<Long> pkIds) {
        // 获取当前用户ID
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        // Ids with no matching row are skipped. All loaded rows share one timestamp and are
        // written in a single save call.
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_NAME, "id,status,modifier,modifytime", new QFilter[]{new QFilter("id", "in", pkIds)});

        for (DynamicObject obj : objs) {
            obj.set("status", status.getValue());
            obj.set("modifier", currUserId);
            obj.set("modifytime", now);
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * 更新分类
     */
    public void updateCateId(List<Long> pkIds, Long cateId) {
        // 获取当前用户ID
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        // Same pattern as updateStatus: only cateid and the modifier stamp change, and missing ids
        // are skipped.
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_NAME, "id,cateid,modifier,modifytime", new QFilter[]{new QFilter("id", "in", pkIds)});

        for (DynamicObject obj : objs) {
            obj.set("cateid", cateId);
            obj.set("modifier", currUserId);
            obj.set("modifytime", now);
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * 删除RPA填报集成方案
     */
    public void delete(List<Long> ids) {
        // Child sheet and entity-ref rows are deleted before the parent, and a failure in any step
        // rolls back all three deletes. Attachments are deleted only after this block, so they are
        // not covered by the rollback.
        try (TXHandle tx = TX.required();) {
            try {
                // 删除子表【sheet】
                RpaIntegrationSheetDao.getInstance().deleteByRpaIntegration(ids);
                // 删除子表【refDao】
                RpaEntityRefDao.getInstance().deleteByRpaIntegration(ids);
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", ids)});
            } catch (Throwable throwable) {
                tx.markRollback();
                throw new KDBizException(throwable.getMessage());
            }
        }
        // [附件]
        RpaIntegrationAttachmentDao.getInstance().deleteAttachment(ids);
    }

    /**
     * 复制RPA填报集成方案
     */
    public void copyRpaIntegration(Long id) {
        // BeanUtils.copyProperties(dest, orig) copies the loaded model's bean properties into the
        // new model. Fields set below then override id, name, number, status and the creator and
        // modifier stamps.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        RpaIntegration oldModel = transToModel(dynamicObject);
        RpaIntegration newModel = new RpaIntegration();
        try {
            BeanUtils.copyProperties(newModel, oldModel);
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
        // 获取已存在的名称和编码
        Set<String> numberSet = new HashSet<>(16);
        Set<String> nameSet = new HashSet<>(16);
        // The search key is the first 44 characters of the number. Names are gathered from the
        // same rows, so the name set holds names of schemes matched by number, not by name.
        String filterNumber = oldModel.getNumber().length() > 44 ? oldModel.getNumber().substring(0, 44) : oldModel.getNumber();
        QFilter qfilter = new QFilter("number", "ftlike", filterNumber);
        try (DataSet allData = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_NAME, "name, number",
                new QFilter[]{qfilter}, null);) {
            while (allData.hasNext()) {
                Row row = allData.next();
                numberSet.add(row.getString("number"));
                nameSet.add(row.getString("name"));
            }
        }

        RequestContext requestContext = RequestContext.get();
        Date now = TimeServiceHelper.now();

        // 必填字段
        newModel.setId(0L);
        newModel.setName(getCopyName(oldModel.getName(), nameSet));
        newModel.setNumber(getCopyName(oldModel.getNumber(), numberSet));
        newModel.setStatus(RpaConstants.Status.DISABLE.getValue());
        newModel.setCreator(requestContext.getCurrUserId());
        newModel.setCreateTime(now);
        newModel.setModifier(requestContext.getCurrUserId());
        newModel.setModifyTime(now);

        // 获取打包好的dy
        DynamicObject newDynObj = packageDynamicObject(newModel);

        // This id comes from the packaged object and is the target for copying entity refs, sheets
        // and attachments.
        Long newRpaIntegrationId = newDynObj.getLong("id");
        // Saves the parent, then entity refs, then sheets. Any failure is logged, rolls back all
        // three and is rethrown. Attachments are copied after the transaction closes, outside the
        // rollback.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{newDynObj});
                // 复制子表【refDao】
                RpaEntityRefDao.getInstance().copy(id, newRpaIntegrationId);
                // 复制子表【sheet】
                RpaIntegrationSheetDao.getInstance().copy(id, newRpaIntegrationId);
            } catch (Throwable throwable) {
                tx.markRollback();
                log.error(throwable.getMessage(), throwable);
                throw new KDBizException(throwable.getMessage());
            }
        }
        // 复制附件
        RpaIntegrationAttachmentDao.getInstance().copyAttachment(id, newRpaIntegrationId);
    }

    /**
     * 复制名称和编码
     */
    private String getCopyName(String name, Set<String> nameSet) {
        // Tries name+"copy", then name+"copy1", name+"copy2" and so on, up to nameSet.size()
        // attempts, and returns the first candidate not in the set. Example: for "Budget" with
        // {"Budget","Budgetcopy"}, attempt 0 is taken and attempt 1 returns "Budgetcopy1". An
        // empty set returns "". If every attempt is taken, the last candidate is returned.
        String copyName = "";
        for (int i = 0; i < nameSet.size(); i++) {
            StringBuilder appendName = new StringBuilder("copy");
            StringBuilder preName = new StringBuilder(name);
            if (i > 0) {
                appendName.append(i);
            }
            // Keeps the result within 50 characters. Example: a 48-character name with "copy"
            // gives 52, so the first 46 characters plus "copy" are used.
            if ((name.length() + appendName.length()) > MAX_NUMBER_COUNT) {
                copyName = preName.substring(0, MAX_NUMBER_COUNT - appendName.length()) + appendName;
            } else {
                copyName = preName.append(appendName).toString();
            }
            if (!nameSet.contains(copyName)) {
                return copyName;
            }
        }
        return copyName;
    }

    /**
     * dy to model
     *
     * @param dynamicObject dynamicObject
     * @return model
     */
    private RpaIntegration transToModel(DynamicObject dynamicObject) {
        RpaIntegration model = new RpaIntegration();
        model.setId(dynamicObject.getLong("id"));
        // Each reference field (cateid, model, bizmodel, creator, modifier) is read as its
        // referenced object's id, so that object must be present on the row.
        model.setCateId(dynamicObject.getDynamicObject("cateid").getLong("id"));
        model.setNumber(dynamicObject.getString("number"));
        model.setName(dynamicObject.getString("name"));
        model.setStatus(dynamicObject.getString("status"));
        model.setModelId(dynamicObject.getDynamicObject("model").getLong("id"));
        model.setBizModelId(dynamicObject.getDynamicObject("bizmodel").getLong("id"));
        model.setDescription(dynamicObject.getString("description"));
        model.setSource(dynamicObject.getInt("source"));
        model.setType(dynamicObject.getString("type"));
        model.setCreator(dynamicObject.getDynamicObject("creator").getLong("id"));
        model.setCreateTime(dynamicObject.getDate("createtime"));
        model.setModifier(dynamicObject.getDynamicObject("modifier").getLong("id"));
        model.setModifyTime(dynamicObject.getDate("modifytime"));
        return model;
    }

    /**
     * 将model组装成dynamicObject
     *
     * @return DynamicObject
     */
    private DynamicObject packageDynamicObject(RpaIntegration model) {
        Long id = model.getId();
        DynamicObject dynamicObject;

        // 新增数据
        if (IDUtils.isNull(id)) {
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynamicObject.set("creator", model.getCreator());
            dynamicObject.set("createtime", model.getCreateTime());
            dynamicObject.set("status", model.getStatus());
        }
        // 编辑数据
        else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        // Both branches then overwrite the id, the descriptive fields and the modifier stamp from
        // the model.
        dynamicObject.set("id", id);
        dynamicObject.set("cateid", model.getCateId());
        dynamicObject.set("number", model.getNumber());
        dynamicObject.set("name", model.getName());
        dynamicObject.set("model", model.getModelId());
        dynamicObject.set("bizmodel", model.getBizModelId());
        dynamicObject.set("description", model.getDescription());
        dynamicObject.set("source", model.getSource());
        dynamicObject.set("type", model.getType());
        dynamicObject.set("modifier", model.getModifier());
        dynamicObject.set("modifytime", model.getModifyTime());
        return dynamicObject;
    }
}
