/*
 * Loads integration schemes by id and turns them into execution objects. getDataIntegrationObjects
 * reads the head fields with a query and loads the full records of the same ids. For each head it
 * builds an output or input object, fills the type-specific fields from the full record and, when
 * asked, fills the mapping groups and ranges. getDataIntegrationObject is the single-id form with
 * details. getLongIfHas, getStringIfHas and getEntry read a property only when the entity type
 * declares it, so one code path serves entities with different field sets.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.dataintegration.DataIntegrationOut;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.BcmDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.GLDataIntegration;
import kd.epm.eb.business.dataintegration.entity.GLMapCondition;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.IntegrationRange;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetDataType;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;

/**
 * 读取集成方案（eb_integration / eb_integration_out）并转为执行对象。
 * 方案主表字段经 QueryServiceHelper 读取；分录：
 * dimmapentity（维度映射，groupindex 指向映射组）、mapgroupentity（映射组：groupindex,title,level,condition JSON）、
 * rangeentity（范围：dimnumber,dimname,getvaltype,rangemembers JSON）、metricentity（多度量映射）、
 * calorgentry（总账核算组织 orgid,orgnumber,orgname）、srcrangeentry（合并源范围 memberid,membernumber,membername）。
 */
public class DataIntegrationQueryService {

    private static final Log log = LogFactory.getLog(DataIntegrationQueryService.class);

    /**
     * Head columns read by the query; datasetid.id and modelid.id read the ids of the referenced
     * records.
     */
    private static final String HEAD_FIELDS = "id,number,name,type,status,schemetype,datasetid.id,modelid.id,bizmodelid";

    private static class InnerClass {
        private static final DataIntegrationQueryService instance = new DataIntegrationQueryService();
    }

    public static DataIntegrationQueryService getInstance() {
        return InnerClass.instance;
    }

    private DataIntegrationQueryService() {
    }

    /**
     * @param type       输入或输出
     * @param ids        方案id，为空时返回空
     * @param loadDetail 是否加载映射、范围等分录
     */
    public List<AbstractDataIntegration> getDataIntegrationObjects(DataIntegrationType type, Collection<Long> ids, boolean loadDetail) {
        // Null or empty ids return an empty mutable list without touching the database.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        // A null type falls back to the input entity.
        String entity = type == null ? DataIntegrationType.INPUT.getEntityName() : type.getEntityName();
        // Heads come back ordered by number, and that order, not the order of ids, decides the
        // result order.
        DynamicObjectCollection heads = QueryServiceHelper.query(entity, HEAD_FIELDS, new QFilter("id", QCP.in, ids).toArray(), "number");
        if (heads.isEmpty()) {
            return new ArrayList<>(0);
        }
        Map<Long, DynamicObject> fullMap = new LinkedHashMap<>(16);
        // Full records are loaded for all requested ids and keyed by id so each head can find its
        // own; a head without one still appears in the result but gets no object, special fields
        // or details.
        DynamicObject[] fulls = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
        for (DynamicObject full : fulls) {
            fullMap.put(full.getLong("id"), full);
        }
        List<AbstractDataIntegration> result = new ArrayList<>(heads.size());
        for (DynamicObject head : heads) {
            DynamicObject full = fullMap.get(head.getLong("id"));
            AbstractDataIntegration di;
            // Output schemes start from an empty DataIntegrationOut filled by fillBase; every
            // other type, null included, goes through DataIntegration.of.
            if (type == DataIntegrationType.OUTPUT) {
                di = new DataIntegrationOut();
                fillBase(di, head);
            } else {
                di = DataIntegration.of(head);
            }
            // bizmodelid is copied for both kinds, since fillBase does not set it.
            di.setBizModelId(head.getLong("bizmodelid"));
            if (full != null) {
                di.setObject(full);
                fillSpecial(di, full);
                if (loadDetail) {
                    fillDetail(di, full);
                }
            }
            result.add(di);
        }
        return result;
    }

    public AbstractDataIntegration getDataIntegrationObject(DataIntegrationType type, Long id) {
        List<AbstractDataIntegration> list = getDataIntegrationObjects(type, Collections.singletonList(id), true);
        // Returns the first match with details loaded, or null when no head was found.
        return list.isEmpty() ? null : list.get(0);
    }

    private static void fillBase(AbstractDataIntegration di, DynamicObject head) {
        di.setId(head.getLong("id"));
        di.setNumber(head.getString("number"));
        di.setName(head.getString("name"));
        di.setIntegrationType(DataIntegrationType.getTypeByVal(head.getString("type")));
        di.setStatus(head.getBoolean("status"));
        di.setDatasetid(head.getLong("datasetid.id"));
        di.setModelid(head.getLong("modelid.id"));
        // Starts with an empty group list, which fillDetail replaces when details are loaded.
        di.setDimMapGroups(new ArrayList<>(1));
    }

    /**
     * Reads a long only if the property exists: a referenced record yields its id, a number is cut
     * to a long, and text is parsed; e.g. "123" gives 123, while "abc", empty text or a missing
     * property gives null.
     */
    private static Long getLongIfHas(DynamicObject obj, String key) {
        if (!obj.getDataEntityType().getProperties().containsKey(key)) {
            return null;
        }
        Object v = obj.get(key);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v != null && !v.toString().isEmpty()) {
            try {
                return Long.valueOf(v.toString());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A missing property or null value gives null; any other value is returned through toString.
     */
    private static String getStringIfHas(DynamicObject obj, String key) {
        if (!obj.getDataEntityType().getProperties().containsKey(key)) {
            return null;
        }
        Object v = obj.get(key);
        return v == null ? null : v.toString();
    }

    /**
     * Returns null for an entry the entity type does not declare, so callers check for null before
     * iterating.
     */
    private static DynamicObjectCollection getEntry(DynamicObject obj, String key) {
        if (!obj.getDataEntityType().getProperties().containsKey(key)) {
            return null;
        }
        return obj.getDynamicObjectCollection(key);
    }

    private void fillSpecial(AbstractDataIntegration di, DynamicObject full) {
        // executeschemeid is set for every scheme type; the remaining fields depend on the
        // object's runtime class.
        di.setExecuteSchemeId(getLongIfHas(full, "executeschemeid"));
        if (di instanceof DataIntegration) {
            DataIntegration custom = (DataIntegration) di;
            custom.setTriggerid(getLongIfHas(full, "triggerid"));
            custom.setTableName(getStringIfHas(full, "tablename"));
            custom.setSrcmetrictype(getStringIfHas(full, "srcmetrictype"));
            custom.setSrcsinglemetric(getStringIfHas(full, "srcsinglemetric"));
            custom.setSourceobjId(getLongIfHas(full, "sourceobjid"));
            custom.setTargetobjId(getLongIfHas(full, "targetobjid"));
            custom.setSourcesysId(getLongIfHas(full, "sourcesysid"));
            custom.setTargetsysId(getLongIfHas(full, "targetsysid"));
            custom.setTaskid(getLongIfHas(full, "taskid"));
            DynamicObjectCollection metrics = getEntry(full, "metricentity");
            if (metrics != null) {
                // The list from DataIntegrationMetricMap.of may be immutable, so it is copied into
                // a new ArrayList before being stored.
                custom.setMetMapList(new ArrayList<>(DataIntegrationMetricMap.of(metrics)));
            }
            // This check sits inside the DataIntegration branch, so the output-only fields are set
            // only for objects that are also DataIntegration.
            if (di instanceof DataIntegrationOut) {
                DataIntegrationOut out = (DataIntegrationOut) di;
                out.setMainPkField(getStringIfHas(full, "mainpkfield"));
                out.setEasModelNumber(getStringIfHas(full, "easmodelnumber"));
                out.setEasEditStatus(getStringIfHas(full, "easeditstatus"));
            }
        } else if (di instanceof GLDataIntegration) {
            GLDataIntegration gl = (GLDataIntegration) di;
            String getDataType = getStringIfHas(full, "getdatatype");
            if (getDataType != null) {
                DataIntegrationGetDataType t = DataIntegrationGetDataType.getEnum(getDataType);
                // The stored text is first matched by getEnum; if that gives null it is taken as a
                // constant name, and valueOf throws IllegalArgumentException when it matches
                // neither.
                gl.setGetDataType(t != null ? t : DataIntegrationGetDataType.valueOf(getDataType));
            }
            gl.setCalculateModel(getLongIfHas(full, "calculatemodel"));
            gl.setCalculateView(getLongIfHas(full, "calculateview"));
            gl.setAccountTable(getLongIfHas(full, "accounttable"));
            gl.setAccountBookType(getLongIfHas(full, "accountbooktype"));
            gl.setCalculatePeriodType(getLongIfHas(full, "calculateperiodtype"));
            gl.setCurrency(getLongIfHas(full, "currency"));
            // Each calculation org row becomes a SimpleObject of orgid, orgnumber and orgname,
            // appended in entry order.
            DynamicObjectCollection orgs = getEntry(full, "calorgentry");
            if (orgs != null) {
                for (DynamicObject org : orgs) {
                    gl.addCalculateOrgMembers(toSimpleObject(getLongIfHas(org, "orgid"), getStringIfHas(org, "orgnumber"), getStringIfHas(org, "orgname")));
                }
            }
        } else if (di instanceof BcmDataIntegration) {
            BcmDataIntegration bcm = (BcmDataIntegration) di;
            bcm.setSrcModelId(getLongIfHas(full, "srcmodelid"));
            bcm.setSrcOrgViewId(getLongIfHas(full, "srcorgviewid"));
            // Source range members are added the same way, from memberid, membernumber and
            // membername.
            DynamicObjectCollection members = getEntry(full, "srcrangeentry");
            if (members != null) {
                for (DynamicObject m : members) {
                    bcm.addSrcRangeMember(toSimpleObject(getLongIfHas(m, "memberid"), getStringIfHas(m, "membernumber"), getStringIfHas(m, "membername")));
                }
            }
        }
    }

    /**
     * Builds the SimpleObject by serializing an id, number and name map to JSON and parsing it
     * back, so fastjson fills whichever SimpleObject properties match those names.
     */
    private static SimpleObject toSimpleObject(Long id, String number, String name) {
        Map<String, Object> map = new LinkedHashMap<>(4);
        map.put("id", id);
        map.put("number", number);
        map.put("name", name);
        return JSON.parseObject(JSON.toJSONString(map), SimpleObject.class);
    }

    private void fillDetail(AbstractDataIntegration di, DynamicObject full) {
        // 映射组
        Map<Integer, IntegrationDimMapGroup> groups = new TreeMap<>();
        // Groups are keyed by groupindex in a TreeMap, so the final list is in ascending index
        // order; e.g. group rows 2 and 0 plus a dimension map row at 1 give groups 0, 1, 2.
        DynamicObjectCollection groupRows = getEntry(full, "mapgroupentity");
        if (groupRows != null) {
            for (DynamicObject g : groupRows) {
                Long idx = getLongIfHas(g, "groupindex");
                // A missing groupindex counts as group 0.
                int index = idx == null ? 0 : idx.intValue();
                String condition = getStringIfHas(g, "condition");
                List<GLMapCondition> conditions = null;
                if (condition != null && !condition.trim().isEmpty()) {
                    // condition holds a JSON array of GLMapCondition; blank text leaves the
                    // group's conditions null.
                    conditions = JSON.parseArray(condition, GLMapCondition.class);
                }
                Long level = getLongIfHas(g, "level");
                // Level defaults to 2; a later group row with the same index replaces the earlier
                // one.
                groups.put(index, new IntegrationDimMapGroup(getStringIfHas(g, "title"), level == null ? 2 : level.intValue(),
                        conditions, new ArrayList<>(16)));
            }
        }
        DynamicObjectCollection dimMaps = getEntry(full, "dimmapentity");
        if (dimMaps != null) {
            for (DynamicObject row : dimMaps) {
                DataIntegrationDimMap map = DataIntegrationDimMap.of(row);
                // sourcefixval is applied only when the row's entity declares it and its value is
                // non-null.
                String fixVal = getStringIfHas(row, "sourcefixval");
                if (fixVal != null) {
                    map.setSourceFixVal(fixVal);
                }
                Long idx = getLongIfHas(row, "groupindex");
                int index = idx == null ? 0 : idx.intValue();
                // A dimension map whose groupindex has no group row gets a default group with no
                // title, level 2 and no conditions.
                groups.computeIfAbsent(index, k -> new IntegrationDimMapGroup(null, 2, null, new ArrayList<>(16))).addMemberMap(map);
            }
        }
        // Guarantees at least one group, so dimMapGroups is never empty after details are loaded.
        if (groups.isEmpty()) {
            groups.put(0, new IntegrationDimMapGroup(null, 2, null, new ArrayList<>(16)));
        }
        di.setDimMapGroups(new ArrayList<>(groups.values()));
        // 范围
        List<IntegrationRange> ranges = new ArrayList<>(16);
        DynamicObjectCollection rangeRows = getEntry(full, "rangeentity");
        if (rangeRows != null) {
            for (DynamicObject row : rangeRows) {
                String valType = getStringIfHas(row, "getvaltype");
                // Only a getvaltype equal to CONDITION's value gives CONDITION; any other value,
                // null included, gives SCHEME.
                IntegrationRange range = new IntegrationRange(getStringIfHas(row, "dimnumber"),
                        DataIntegrationGetValType.CONDITION.getVal().equals(valType) ? DataIntegrationGetValType.CONDITION : DataIntegrationGetValType.SCHEME);
                range.setDimName(getStringIfHas(row, "dimname"));
                String members = getStringIfHas(row, "rangemembers");
                List<MemberCondition> conditions = new ArrayList<>(16);
                // rangemembers holds a JSON array of MemberCondition; blank text leaves an empty,
                // mutable condition list.
                if (members != null && !members.trim().isEmpty()) {
                    conditions.addAll(JSON.parseArray(members, MemberCondition.class));
                }
                range.setRangeMembers(conditions);
                ranges.add(range);
            }
        }
        di.setIntegrationRanges(ranges);
        log.info("load integration scheme {} groups {} ranges {}", di.getNumber(), groups.size(), ranges.size());
    }
}
