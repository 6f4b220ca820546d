/*
 * Reads and writes the rows that map sheets of an RPA integration to report templates, stored in
 * the eb_rpa_integration_sheet entity, with each row carrying an order number, mapping status,
 * effect status and an enum field config. Callers reach the single shared instance through
 * getInstance and use its query methods for reads and its update, save, delete and copy methods
 * for writes. Delete and copy also act on cell rows through RpaIntegrationCellDao, and sheet rows
 * are keyed by integration id in the rpainte field. Several write paths run inside a TX.required
 * transaction that is marked for rollback on any exception.
 */
package kd.epm.eb.business.rpa.dao;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaIntegrationSheet;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * @description rpa集成单据表格映射
 */
public class RpaIntegrationSheetDao {


    private static final String ENTITY_NAME = "eb_rpa_integration_sheet";

    /**
     * Field list for full loads; transToModel reads rpainte.id and modifier.id from objects loaded
     * with it, so a field it reads must stay in this list.
     */
    private static final String selectProperties = "id, seqnum, rpainte, sheetname, sheetid," +
            " template, isfloat, mappingstatus, effectstatus, " +
            "modifier, modifytime, name, number, enumfield";

    /**
     * Holder class: the JVM creates the instance only on the first getInstance call, so the
     * singleton is lazy and its creation is thread-safe without locking.
     */
    private static class InnerClass {
        private static final RpaIntegrationSheetDao instance = new RpaIntegrationSheetDao();
    }


    public static RpaIntegrationSheetDao getInstance() {
        return InnerClass.instance;
    }

    private RpaIntegrationSheetDao() {
    }

    /**
     * Returns only rows that are both mapped and effective for the given integration and whose
     * template is in templateIds, ordered by seqnum, with the template's id and name read through
     * the reference.
     */
    public DynamicObjectCollection query(Long rpaIntegrationId, Set<Long> templateIds) {
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("rpainte", QCP.equals, rpaIntegrationId))
                .add(new QFilter("mappingstatus", QCP.equals, RpaConstants.MappingStatus.MAPPING.getValue()))
                .add(new QFilter("effectstatus", QCP.equals, RpaConstants.EffectStatus.EFFECTIVE.getValue()))
                .add(new QFilter("template", QCP.in, templateIds)
                );
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ENTITY_NAME,
                "id,sheetname,template.id,template.name,isfloat,"
                        + " number,enumfield", builder.toArrays(),
                "seqnum");
        return dynamicObjects;
    }


    /**
     * Full rows for one integration turned into models by transToModel; returns an immutable empty
     * list when the integration has no rows.
     */
    public List<RpaIntegrationSheet> load(Long rpaIntegrationId) {
        QFilter q1 = new QFilter("rpainte", QCP.equals, rpaIntegrationId);
        DynamicObject[] load = BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties,
                new QFilter[]{q1});
        if (load.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.stream(load).map(this::transToModel).collect(Collectors.toList());
    }

    public DynamicObject loadSingle(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY_NAME);
    }

    public DynamicObjectCollection queryStatus(List<Long> ids) {
        String selectFields = "id, effectstatus";
        QFilter qFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query(ENTITY_NAME, selectFields, new QFilter[]{qFilter});
    }

    /**
     * Unlike queryStatus this uses load, so it returns full DynamicObjects that can be changed and
     * saved back, not read-only query rows.
     */
    public DynamicObject[] queryStatusByRpaIntegration(List<Long> rpaIntegrationIds) {
        String selectFields = "id, rpainte, effectstatus";
        QFilter qFilter = new QFilter("rpainte", "in", rpaIntegrationIds);
        return BusinessDataServiceHelper.load(ENTITY_NAME, selectFields, new QFilter[]{qFilter});
    }


    public boolean existedSheetMappingData(Long rpaIntegrationId) {
        QFilter q1 = new QFilter("rpainte", QCP.equals, rpaIntegrationId);
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{q1});
    }

    /**
     * Template ids of the integration's effective rows, with no mapping-status filter, so an
     * effective row with no template may add a 0 or null entry depending on how getLong reads an
     * empty reference.
     */
    public List<Long> getTemplateIds(Long integrationId) {
        QFilter qFilter = new QFilter("rpainte", QCP.equals, integrationId);
        // 状态，生效的
        QFilter qFilter1 =
                new QFilter("effectstatus", QCP.equals, RpaConstants.EffectStatus.EFFECTIVE.getValue());
        DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_NAME, "template.id", new QFilter[]{qFilter, qFilter1});
        if (CollectionUtils.isNotEmpty(query)) {
            return query.stream().map(dynamicObject -> dynamicObject.getLong("template.id")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Checks whether any RPA scheme on this integration has a template entry whose template equals
     * the template of one of the given sheet rows; the sheet ids are written into the SQL as a
     * list such as (101,102), while the integration id is a bound parameter.
     */
    public boolean queryTemplateRef(Long integrationId, List<Long> sheetIds) {
        String sheet = sheetIds.stream().map(Object::toString).collect(Collectors.joining(",", "(", ")"));

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select t.fentryid from t_eb_rpa_scheme s ")
                .append("inner join t_eb_rpa_scheme_template t on s.fid = t.fid ")
                .append("inner join t_eb_rpa_integration_sht h on s.frpaintegration = h.frpainteid ")
                .append("where t.ftemplate = h.ftemplateid ")
                .append("and h.fid in ").append(sheet)
                .append(" and h.frpainteid = ? ");

        try (DataSet rows = DB.queryDataSet("queryTemplateRef",
                DBRoute.of("epm"),
                sqlBuilder.toString(),
                new Object[]{integrationId})) {

            // A single row is enough, so the loop returns on its first pass; the
            // try-with-resources still closes the DataSet.
            while (rows.hasNext()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps sheet name to row in seqnum order; if two rows share a name, the later row's value
     * replaces the earlier one but the key keeps its first position in the LinkedHashMap.
     */
    public Map<String, DynamicObject> getNameMapping(Long integrationId) {
        DynamicObjectCollection mappings = QueryServiceHelper.query(ENTITY_NAME, "id,sheetname,template,mappingstatus,effectStatus", new QFilter[]{new QFilter("rpainte", QCP.equals, integrationId)}, "seqnum");
        if (mappings.size() > 0) {
            HashMap<String, DynamicObject> nameMap = new LinkedHashMap<>(mappings.size());
            mappings.forEach(e -> {
                DynamicObject object = nameMap.put(e.getString("sheetname"), e);
            });
            return nameMap;
        }
        return Collections.emptyMap();

    }

    /**
     * @param sheetId
     * @param status
     * @describe 单纯修改映射状态
     */

    public void updateMappingStatus(Long sheetId, RpaConstants.MappingStatus status) {
        DynamicObject sheetMapping = BusinessDataServiceHelper.loadSingle(sheetId, ENTITY_NAME);
        sheetMapping.set("mappingstatus", status.getValue());
        SaveServiceHelper.save(new DynamicObject[]{sheetMapping});
    }

    /**
     * @describe 单纯修改表格枚举字段属性
     */
    public void updateEnumFiled(Long sheetId, String enumFieldConfig) {
        DynamicObject sheetMapping = BusinessDataServiceHelper.loadSingle(sheetId, ENTITY_NAME);
        sheetMapping.set("enumfield", enumFieldConfig);
        SaveServiceHelper.save(new DynamicObject[]{sheetMapping});
    }

    /**
     * Loads every requested row and changes only those whose status differs; a row can't become
     * effective while unmapped, so it is left as is and the result turns false, while the other
     * rows are still updated.
     */
    public boolean updateEffectStatus(List<Long> sheetIds, RpaConstants.EffectStatus status) {
        boolean isAllSuccess = true;
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", sheetIds);
        DynamicObject[] dos = BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties, qfBuilder.toArray());
        for (DynamicObject dy : dos) {
            // Rows already in the target status keep their modifier and modify time.
            if (!status.getValue().equals(dy.getString("effectstatus"))) {
                if (RpaConstants.EffectStatus.EFFECTIVE == status && RpaConstants.MappingStatus.NO_MAPPING.getValue().equals(dy.getString("mappingstatus"))) {
                    isAllSuccess = false;
                } else {
                    dy.set("effectstatus", status.getValue());
                    dy.set("modifier", RequestContext.get().getCurrUserId());
                    dy.set("modifytime", TimeServiceHelper.now());
                }
            }
        }
        // All loaded rows are saved, changed or not, in one transaction.
        save(dos);
        return isAllSuccess;
    }

    /**
     * Replaces all rows of the integration with the given collection: existing rows are deleted
     * and the new set is saved, so any row left out of mapping is lost. Row position sets seqnum,
     * and a template mapped twice throws before any write.
     */
    public void saveMapping(Long integrationId, DynamicObjectCollection mapping) {
        QFilter[] qFilters = new QFilter[]{new QFilter("rpainte", QCP.equals, integrationId)};
        List<DynamicObject> saveInfos = new ArrayList<>(mapping.size());
        boolean exists = QueryServiceHelper.exists(ENTITY_NAME, qFilters);
        // Creator and create time of existing rows are kept here because the delete below removes
        // them before the rebuilt rows are saved.
        Map<Long, DynamicObject> oldRows = new HashMap<>(16);
        if (exists) {
            for (DynamicObject old : QueryServiceHelper.query(ENTITY_NAME, "id,creator,createtime", qFilters)) {
                oldRows.put(old.getLong("id"), old);
            }
        }
        //检查模板id
        HashSet<Long> tmpIds = new HashSet<>(10);
        for (int i = 0; i < mapping.size(); i++) {
            DynamicObject row = (DynamicObject) mapping.get(i);
            DynamicObject sheetMapping = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            long id = row.getLong("id");
            // A positive id means the row already existed; it keeps its id and original creator,
            // and modifier and modify time are not set on this path.
            if (id > 0) {
                sheetMapping.set("id", id);
                DynamicObject old = oldRows.get(id);
                if (old != null) {
                    sheetMapping.set("creator", old.getLong("creator"));
                    sheetMapping.set("createtime", old.getDate("createtime"));
                }
            } else {
                sheetMapping.set("creator", RequestContext.get().getCurrUserId());
                sheetMapping.set("createtime", TimeServiceHelper.now());
                sheetMapping.set("modifier", RequestContext.get().getCurrUserId());
                sheetMapping.set("modifytime", TimeServiceHelper.now());
            }
            // seqnum is one-based and follows the collection order, not any seqnum the input row
            // carried.
            sheetMapping.set("seqnum", i + 1);
            sheetMapping.set("rpainte", integrationId);
            String sheetName = row.getString("sheetname");
            // The first whitespace-separated token becomes number and the second becomes name; for
            // "S01 Sales Plan" number is "S01" and name is "Sales", and further tokens are
            // dropped. With leading whitespace split yields an empty first token, so " S01" gives
            // number "" and name "S01".
            String[] newSheetName = sheetName.split("\\s+");
            String number = newSheetName.length > 0 ? newSheetName[0] : "";
            String name = newSheetName.length > 1 ? newSheetName[1] : "";
            sheetMapping.set("sheetname", sheetName);
            sheetMapping.set("number", number);
            sheetMapping.set("name", name);
            // Rows with no template keep no mapping status from the input.
            if (row.get("template") != null) {
                DynamicObject template = (DynamicObject) row.get("template");
                // A template id seen earlier in this call throws a KDBizException naming the
                // template, before the transaction opens.
                if (tmpIds.contains(template.getLong("id"))) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("一个报表模板只能映射一个表格，%s存在多次映射，请检查。", "RpaIntegrationSheetDao_1", "epm-eb-business", new Object[0]),
                            template.getString("name")));
                }
                tmpIds.add(template.getLong("id"));
                sheetMapping.set("template", template);
                sheetMapping.set("mappingstatus", row.getString("mappingstatus"));
            }
            sheetMapping.set("effectstatus", row.getString("effectstatus"));
            saveInfos.add(sheetMapping);
        }
        // Delete and save share one transaction, so a failed save rolls back the delete as well;
        // the cause is rethrown as a KDBizException that carries only its message.
        try (TXHandle tx = TX.required()) {
            try {
                if (exists) {
                    DeleteServiceHelper.delete(ENTITY_NAME, qFilters);
                }
                SaveServiceHelper.save(saveInfos.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Cell rows of the given sheets are removed before the sheets, in the same transaction, so a
     * failure in either leaves both in place.
     */
    public void delete(List<Long> ids) {
        try (TXHandle tx = TX.required()) {
            try {
                RpaIntegrationCellDao.getInstance().deleteBySheetIds(ids);
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", ids)});
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    public void save(DynamicObject[] newDyDynamicObjects) {
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(newDyDynamicObjects);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Same cells-then-sheets order as delete, keyed by integration, but with no transaction of its
     * own, so it runs in whatever transaction the caller opened.
     */
    public void deleteByRpaIntegration(List<Long> rpaIntegrationIds) {
        RpaIntegrationCellDao.getInstance().deleteByRpaIntegration(rpaIntegrationIds);
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("rpainte", QCP.in, rpaIntegrationIds)});
    }

    /**
     * Copies all sheet rows of one integration to another under new ids, then has
     * RpaIntegrationCellDao copy the cell rows using the map from old sheet id to new sheet id.
     * Does nothing when the source has no rows, and the two saves are not wrapped in a transaction
     * here.
     */
    public void copy(Long oldRpaIntegrationId, Long newRpaIntegrationId) {
        Long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        List<RpaIntegrationSheet> load = load(oldRpaIntegrationId);
        if(CollectionUtils.isEmpty(load)){
            return;
        }
        Map<Long, Long> sheetMappingIds = new HashMap<>(load.size());
        DynamicObject[] newDyDynamicObjects = new DynamicObject[load.size()];
        // The counter is an AtomicInteger because the lambda cannot change a local int; it fills
        // the array in load order.
        AtomicInteger row = new AtomicInteger(0);
        load.forEach(data->{
            RpaIntegrationSheet newModel = new RpaIntegrationSheet();
            try {
                // Commons BeanUtils takes the target first and the source second, so every
                // readable property of data is copied onto newModel.
                BeanUtils.copyProperties(newModel, data);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new KDBizException(e.getMessage());
            }
            // Clearing the id makes packageDynamicObject create a new object with a fresh global
            // id rather than load the source row.
            newModel.setId(null);
            newModel.setRpaInteId(newRpaIntegrationId);
            newModel.setModifier(currUserId);
            newModel.setModifyTime(now);
            DynamicObject newDynamicObject = packageDynamicObject(newModel);
            // The new id is already assigned before save, so the old-to-new map is complete when
            // the cell copy runs.
            sheetMappingIds.put(data.getId(), newDynamicObject.getLong("id"));
            int i = row.getAndIncrement();
            newDyDynamicObjects[i] = newDynamicObject;
        });
        SaveServiceHelper.save(newDyDynamicObjects);
        RpaIntegrationCellDao.getInstance().copy(oldRpaIntegrationId, newRpaIntegrationId, sheetMappingIds);
    }


    /**
     * Reads reference fields through their .id paths, so the model holds the integration, template
     * and modifier as ids only.
     */
    private RpaIntegrationSheet transToModel(DynamicObject dynamicObject) {
        RpaIntegrationSheet model = new RpaIntegrationSheet();
        model.setId(dynamicObject.getLong("id"));
        model.setSeqNum(dynamicObject.getInt("seqnum"));
        model.setRpaInteId(dynamicObject.getLong("rpainte.id"));
        model.setSheetName(dynamicObject.getString("sheetname"));
        model.setNumber(dynamicObject.getString("number"));
        model.setName(dynamicObject.getString("name"));
        model.setTemplateId(dynamicObject.getLong("template.id"));
        model.setIsFloat(dynamicObject.getInt("isfloat"));
        model.setEffectStatus(dynamicObject.getString("effectstatus"));
        model.setMappingStatus(dynamicObject.getString("mappingstatus"));
        model.setModifier(dynamicObject.getLong("modifier.id"));
        model.setModifyTime(dynamicObject.getDate("modifytime"));
        model.setEnumField(dynamicObject.getString("enumfield"));
        return model;
    }

    /**
     * A null id, as IDUtils.isNull judges it, yields a new object with a generated global id;
     * otherwise the existing row is loaded and all mapped fields are overwritten from the model.
     */
    private DynamicObject packageDynamicObject(RpaIntegrationSheet model) {
        Long id = model.getId();
        DynamicObject dynamicObject;
        if(IDUtils.isNull(id)){
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        }else{
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        dynamicObject.set("id", id);
        dynamicObject.set("seqnum", model.getSeqNum());
        dynamicObject.set("rpainte", model.getRpaInteId());
        dynamicObject.set("sheetname", model.getSheetName());
        dynamicObject.set("number", model.getNumber());
        dynamicObject.set("name", model.getName());
        // Template and modifier are set as plain ids, the same form transToModel reads them back
        // in.
        dynamicObject.set("template", model.getTemplateId());
        dynamicObject.set("isfloat", model.getIsFloat());
        dynamicObject.set("effectstatus", model.getEffectStatus());
        dynamicObject.set("mappingstatus", model.getMappingStatus());
        dynamicObject.set("modifier", model.getModifier());
        dynamicObject.set("modifytime", model.getModifyTime());
        dynamicObject.set("enumfield", model.getEnumField());
        return dynamicObject;
    }

}
