/*
 * Loads approval plan configurations for a model by plan number and turns each loaded row into an
 * ApprovePlan. getApprovePlanCfgByNumbers loads the plan entity with the listed fields. toPlan
 * then copies the header fields, reads the multi-select references through multiIds, builds the
 * optional classify entity, and groups the approver entry rows by approver type. getType and refId
 * help read those entry rows, and no state is kept besides the singleton instance.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CenClassifyTypeEnum;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanClassifyEntity;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;

/**
 * 审批方案配置：eb_approveplan {number, name, model, cenapprove, classify, classifytype,
 * centralplans（多选 eb_centralscheme）, templates（多选模板）, 审批人分录 entryentity {auditortype, person, relation,
 * referenceperson, wfrole}}
 */
public class CentralApprovePlanService {

    /**
     * Entity number the plans are loaded from.
     */
    public static final String ENTITY = "eb_approveplan";

    private static class InnerClass {
        private static final CentralApprovePlanService instance = new CentralApprovePlanService();
    }

    public static CentralApprovePlanService getInstance() {
        return InnerClass.instance;
    }

    private CentralApprovePlanService() {
    }

    public List<ApprovePlan> getApprovePlanCfgByNumbers(Set<String> numbers, Long modelId) {
        List<ApprovePlan> plans = new ArrayList<>(16);
        // Null or empty numbers return an empty list without querying.
        if (numbers == null || numbers.isEmpty()) {
            return plans;
        }
        // Plans are limited to the given model as well as the given numbers. Numbers that match
        // nothing are simply absent from the result, and the result follows the load order.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "in", numbers);
        // Entry fields carry the entryentity prefix, so the approver rows are loaded together with
        // the plan.
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY,
                "id, number, name, model, cenapprove, classify, classifytype, centralplans, templates, entryentity.auditortype, "
                        + "entryentity.person, entryentity.relation, entryentity.referenceperson, entryentity.wfrole",
                filter.toArray());
        for (DynamicObject obj : objs) {
            plans.add(toPlan(obj));
        }
        return plans;
    }

    private ApprovePlan toPlan(DynamicObject obj) {
        ApprovePlan plan = new ApprovePlan();
        plan.setNumber(obj.getString("number"));
        plan.setName(obj.getString("name"));
        plan.setCenApprove(obj.getBoolean("cenapprove"));
        // Central plans are copied into a list, while templates are stored as the set itself. Both
        // keep the order of the multi-select rows and drop repeated ids.
        plan.setCentralPlans(new ArrayList<>(multiIds(obj, "centralplans")));
        plan.setTemplates(multiIds(obj, "templates"));
        plan.setTypeEnum(CenClassifyTypeEnum.getEnum(obj.getString("classifytype")));
        DynamicObject classify = obj.getDynamicObject("classify");
        // Classify is optional; without it the plan gets no classify entity.
        if (classify != null) {
            ApprovePlanClassifyEntity classifyEntity = new ApprovePlanClassifyEntity();
            classifyEntity.setId(classify.getLong("id"));
            classifyEntity.setNumber(classify.getString("number"));
            classifyEntity.setName(classify.getString("name"));
            plan.setApprovePlanClassifyEntity(classifyEntity);
        }
        // EnumMap keeps the approver groups in enum declaration order, and each type maps to its
        // entry rows in row order.
        Map<ApproverTypeEnum, List<ApproverDto>> approvers = new EnumMap<>(ApproverTypeEnum.class);
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                ApproverTypeEnum type = getType(entry.getString("auditortype"));
                // Rows whose auditortype matches no enum value are skipped.
                if (type == null) {
                    continue;
                }
                ApproverDto dto = new ApproverDto();
                dto.setAuditortype(entry.getString("auditortype"));
                dto.setPerson(refId(entry, "person"));
                dto.setRelation(entry.getString("relation"));
                dto.setReferenceperson(entry.getString("referenceperson"));
                dto.setWfrole(refId(entry, "wfrole"));
                // A type's list is created on its first row, so types with no rows are absent from
                // the map.
                approvers.computeIfAbsent(type, k -> new ArrayList<>(4)).add(dto);
            }
        }
        plan.setApprovers(approvers);
        return plan;
    }

    /**
     * Returns the first type whose value equals the given string, or null when none does.
     */
    private ApproverTypeEnum getType(String value) {
        for (ApproverTypeEnum type : ApproverTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * A reference field may arrive as a loaded object or as a raw value; both give the id, and
     * null gives 0. A raw value must be numeric text for Long.valueOf.
     */
    private Long refId(DynamicObject obj, String prop) {
        Object value = obj.get(prop);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : Long.valueOf(value.toString());
    }

    /**
     * 多选基础资料的id
     */
    private Set<Long> multiIds(DynamicObject obj, String prop) {
        // LinkedHashSet keeps row order and drops repeated ids.
        Set<Long> ids = new LinkedHashSet<>(8);
        DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop);
        if (rows == null) {
            return ids;
        }
        for (DynamicObject row : rows) {
            // Each multi-select row points at its base data through fbasedataid. It is read as a
            // loaded object, then as a raw value, and finally from the fbasedataid_id column.
            Object ref = row.get("fbasedataid");
            if (ref instanceof DynamicObject) {
                ids.add(((DynamicObject) ref).getLong("id"));
            } else if (ref != null) {
                ids.add(Long.valueOf(ref.toString()));
            } else {
                ids.add(row.getLong("fbasedataid_id"));
            }
        }
        return ids;
    }
}
