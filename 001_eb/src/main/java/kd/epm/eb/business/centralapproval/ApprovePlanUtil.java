/*
 * Turns central scheme records into CentralScheme objects, works out who approves a central
 * approval bill, reads plan numbers from workflow process variables and finds schemes that
 * overlap. Scheme loading goes through getCentralSchemes or getCentralSchemesByModelId into
 * packageCentralSchemeObject, which expands account and organisation ranges through the model
 * cache. Approver lookup starts at getApprovers, which sends each ApproverDto, by auditor type, to
 * a fixed person, to a relation applied to people read from the bill, or to a workflow role mapped
 * by organisation. getCentralSchemeMutexInfo reuses the all-detail scheme loading to compare what
 * schemes cover. The class holds no mutable state, and callers reach it through the shared
 * instance from getInstance.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowElementsContainer;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.Variable;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproverRelationEnum;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CenClassifyTypeEnum;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.CentralSchemeMutexInfo;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanClassifyEntity;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections.CollectionUtils;

public class ApprovePlanUtil {
    private static final Log log = LogFactory.getLog(ApprovePlanUtil.class);
    /**
     * Eagerly created shared instance. The class has only final static fields, so one instance
     * serves every caller.
     */
    private static final ApprovePlanUtil instance = new ApprovePlanUtil();

    public static ApprovePlanUtil getInstance() {
        return instance;
    }

    /**
     * Prefers the name of the attached classify entity. It falls back to the name of the plan's
     * type enum and returns null when both are absent.
     */
    public String getApprovePlanClassifyName(ApprovePlan approvePlan) {
        String name = null;
        ApprovePlanClassifyEntity classifyEntity = approvePlan.getApprovePlanClassifyEntity();
        if (classifyEntity == null) {
            CenClassifyTypeEnum typeEnum = approvePlan.getTypeEnum();
            if (typeEnum != null) {
                name = typeEnum.getName();
            }
        } else {
            name = classifyEntity.getName();
        }
        return name;
    }

    /**
     * A null or empty number set returns a new empty list without querying the plan service.
     */
    public List<ApprovePlan> getApprovePlansByNumber(Set<String> numbers, Long modelId) {
        if (numbers == null || numbers.size() == 0) {
            return new ArrayList<>(16);
        }
        return CentralApprovePlanService.getInstance().getApprovePlanCfgByNumbers(numbers, modelId);
    }

    /**
     * Wraps the ids in an "in" filter and delegates to getCentralSchemes. isAllDetail decides
     * whether non-leaf organisations are replaced by their leaves.
     */
    public List<CentralScheme> getCentralSchemesById(List<Long> cenSchemes, Boolean isAllDetail) {
        QFilter qFilter = new QFilter("id", "in", cenSchemes);
        return getCentralSchemes(qFilter, isAllDetail);
    }

    /**
     * Resolves matching ids first, then loads those records from the business data cache and
     * converts each one. An empty id list or a null load result gives an empty list.
     */
    public List<CentralScheme> getCentralSchemes(QFilter qFilter, Boolean isAllDetail) {
        List<CentralScheme> centralScheme = new ArrayList<>(16);
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, "eb_centralscheme", null);
        log.info("ApprovePlanUtil.getIdList: " + idList.toString());
        if (idList.size() == 0) {
            return centralScheme;
        }
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache(idList.toArray(), "eb_centralscheme");
        if (load == null) {
            return centralScheme;
        }
        for (DynamicObject dynamicObject : load.values()) {
            centralScheme.add(packageCentralSchemeObject(dynamicObject, isAllDetail));
        }
        return centralScheme;
    }

    /**
     * 根据模型获取集中方案
     */
    public List<CentralScheme> getCentralSchemesByModelId(Long modelId) {
        // Loads every scheme of the model from the cache. packageCentralSchemesObject converts
        // them without all-detail expansion, so non-leaf organisations stay as they are.
        Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("eb_centralscheme",
                new QFilter[]{new QFilter("model", "=", modelId)});
        if (dynamicObjects == null) {
            return new ArrayList<>(16);
        }
        return packageCentralSchemesObject(dynamicObjects.values());
    }

    /**
     * 转换
     */
    public List<CentralScheme> packageCentralSchemesObject(Collection<DynamicObject> dynamicObjects) {
        // A null collection yields an empty list. Each record is converted with isAllDetail set to
        // false.
        List<CentralScheme> centralScheme = new ArrayList<>(16);
        if (dynamicObjects != null) {
            for (DynamicObject object : dynamicObjects) {
                centralScheme.add(packageCentralSchemeObject(object, false));
            }
        }
        return centralScheme;
    }

    /**
     * dynamicObject 转为 CentralScheme
     */
    public CentralScheme packageCentralSchemeObject(DynamicObject object, Boolean isAllDetail) {
        // A null record returns null rather than an empty scheme.
        if (object == null) {
            return null;
        }

        Long id = object.getLong("id");
        String name = object.getString("name");
        String number = object.getString("number");
        Boolean status = object.getBoolean("status");
        Long centralEntity = object.getLong("entitynumber.id");
        Long modelId = object.getLong("model.id");
        Long modifier = object.getLong("modifier.id");
        Date modifyDate = object.getDate("modifydate");
        //获取科目信息
        DynamicObjectCollection entryEntity1 = object.getDynamicObjectCollection("entryentity1");
        // Collects ids of every account member that the model cache resolves for each account
        // row's number and scope, so one row can add many accounts.
        Set<Long> accountSet = new HashSet<>(16);
        if (entryEntity1 != null && entryEntity1.size() > 0) {
            for (DynamicObject k : entryEntity1) {
                String accountNumber = k.getString("accountnumber.number");
                int accountRange = k.getInt("accountscope");
                //获取缓存
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountNumber, accountRange);
                if (members != null && members.size() > 0) {
                    members.forEach(h -> accountSet.add(h.getId()));
                }
            }
        }
        //获取组织信息
        Set<Long> approver = new HashSet<>(16);
        // Stays null until an organisation row is read. After that it keeps the collecting
        // organisation of the first row only.
        Long collectEntity = null;
        DynamicObjectCollection entryentity2 = object.getDynamicObjectCollection("entryentity2");
        Set<Long> orgSet = new HashSet<>(16);
        if (entryentity2 != null && entryentity2.size() > 0) {
            // Organisation members are expanded the same way as accounts, using the model cache
            // for the Entity dimension with each row's number and scope.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            for (DynamicObject k : entryentity2) {
                String orgNumber = k.getString("entitynumber1.number");
                int orgScope = k.getInt("orgscope");
                List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgNumber, orgScope);
                if (members != null && members.size() > 0) {

                    members.forEach(h -> {
                        // Without all-detail, every resolved member id is kept. With all-detail, a
                        // non-leaf member is replaced by its leaf members, so for example a parent
                        // with leaves 5 and 6 adds 5 and 6 but not itself.
                        if (!isAllDetail) {
                            orgSet.add(h.getId());
                        } else {
                            //根据全明细情况进行获取数据
                            if (h.isLeaf()) {
                                orgSet.add(h.getId());
                            } else {
                                List<Member> leafMembers = h.getLeaf();
                                leafMembers.forEach(m -> {
                                    orgSet.add(m.getId());
                                });
                            }
                        }
                    });
                }
                // Approvers come from the first organisation row whose checker collection is
                // non-empty. Once the set has any id, checkers on later rows are ignored.
                if (approver.size() == 0) {
                    DynamicObjectCollection dynamicObjectCollection = k.getDynamicObjectCollection("checker");
                    if (dynamicObjectCollection != null && dynamicObjectCollection.size() != 0) {
                        for (DynamicObject checkerObject : dynamicObjectCollection) {
                            approver.add((Long) checkerObject.get("fbasedataid.id"));
                        }
                    }
                }

                // Reads the collecting organisation from the first row and keeps it for the whole
                // scheme.
                if (collectEntity == null) {
                    DynamicObject collectOrgObject = k.getDynamicObject("collectorg");
                    collectEntity = collectOrgObject.getLong("id");

                }
            }
        }
        return new CentralScheme(id, name, number, status, modifier, modifyDate, accountSet
                , orgSet, centralEntity, collectEntity, approver);
    }

    /**
     * Tells whether another scheme in the same model already has the given value in the given
     * field. A non-null, non-zero schemeId is excluded, so a scheme being edited does not clash
     * with itself.
     */
    public boolean exist(Long modelId, String field, String expectStr, Long schemeId) {
        QFilter qf1 = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter(field, "=", expectStr);
        if (schemeId != null && schemeId != 0) {
            qf2.and(new QFilter("id", "!=", schemeId));
        }
        return QueryServiceHelper.exists("eb_centralscheme", new QFilter[]{qf1, qf2});
    }

    /**
     * 更新方案状态信息
     */
    public void updateStatus(boolean status, List<Long> schemeIds) {
        // Only id, status, modifier and modifydate are loaded. Each scheme gets the new status and
        // is stamped with the current user and server time before one batch save.
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        DynamicObject[] objs = BusinessDataServiceHelper.load("eb_centralscheme", "id,status,modifier,modifydate",
                new QFilter[]{new QFilter("id", "in", schemeIds)});
        for (DynamicObject obj : objs) {
            obj.set("status", status);
            obj.set("modifier", userId);
            obj.set("modifydate", now);
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * 删除集中方案
     */
    public void deleteSchemes(List<Long> schemeIds) {
        // The delete runs in a required transaction. Any throwable is logged, marks the
        // transaction for rollback and is rethrown as a KDBizException that carries the original
        // message.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("eb_centralscheme", new QFilter[]{new QFilter("id", "in", schemeIds)});
            } catch (Throwable e) {
                log.error(e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Keeps only the ApproverDto entries whose auditor type equals the requested type's value. The
     * ids from all matching entries are merged into one set, so duplicates collapse.
     */
    public Set<Long> getApprovers(ApproverTypeEnum type, List<ApproverDto> approvers, ApproveBill approveBill) {
        Set<Long> approverIds = new HashSet<>(16);
        approvers.forEach(e -> {
            String auditorType = e.getAuditortype();
            if (!type.getValue().equals(auditorType)) {
                return;
            }

            switch (type) {
                case PERSON:
                    Long person = e.getPerson();
                    // A null or zero person id is treated as unset and skipped.
                    if (person != null && person != 0L) {
                        approverIds.add(person);
                    }
                    break;
                case RELATE:
                    ApproverRelationEnum relation = e.getRelation();
                    String referField = e.getReferenceperson();
                    // A relation entry resolves approvers from the people named by the bill's
                    // reference field. getRelationApprovers throws when the field, those people or
                    // the relation are missing.
                    approverIds.addAll(getRelationApprovers(relation, referField, approveBill));
                    break;
                case WORKFLOW_ROLE:
                    Long role = e.getWfrole();
                    approverIds.addAll(getApproversByWorkFlowRole(role, approveBill));
                    break;
                default:
                    break;
            }
        });
        return approverIds;
    }

    private Set<Long> getApproversByWorkFlowRole(Long role, ApproveBill approveBill) {
        Set<Long> approvers = new HashSet<>(16);

        // A role id with no wf_role record gives no approvers.
        DynamicObject wf_role = BusinessDataServiceHelper.loadSingle(role, "wf_role");
        if (wf_role == null) {
            return approvers;
        }

        // Maps organisation id to approver id. A value of -1 marks an entry whose alternate type
        // is superior, meaning the user's direct superior is resolved later. An entry without an
        // org is skipped, and a later entry for the same org overwrites an earlier one.
        Map<Long, Long> orgApproverMap = new HashMap<>(16);
        DynamicObjectCollection roleEntries = wf_role.getDynamicObjectCollection("roleentry");
        for (DynamicObject roleEntry : roleEntries) {
            DynamicObject org = roleEntry.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            Long orgId = org.getLong("id");
            DynamicObject user = roleEntry.getDynamicObject("user");
            // When the entry has no user, the superior alternate type wins over any alternate
            // user. If neither is present, nothing is stored for that org.
            if (user == null) {
                String alternateType = roleEntry.getString("alternatetype");
                if ("superior".equals(alternateType)) {
                    orgApproverMap.put(orgId, -1L);
                    continue;
                }
                DynamicObject alternateUser = roleEntry.getDynamicObject("alternateuser");
                if (alternateUser != null) {
                    orgApproverMap.put(orgId, alternateUser.getLong("id"));
                }
                continue;
            }
            // Entries whose user has enable equal to "0" are skipped, so that organisation may
            // fall through to its superior organisation later.
            String enable = user.getString("enable"); //  0 是禁用 1启用
            if ("0".equalsIgnoreCase(enable)) { // 禁用
                continue;
            }

            orgApproverMap.put(orgId, user.getLong("id"));
        }

        // Each reporter on the bill entries is matched by main organisation. Reporters with no
        // main organisation (id 0) and those for whom no approver resolves (0) add nothing.
        Set<Long> reporters = getReporters(approveBill);

        reporters.forEach(e -> {
            long userMainOrgId = UserServiceHelper.getUserMainOrgId(e);
            if (userMainOrgId == 0L) {
                return;
            }
            // 根据人员主组织获取对应审批人
            Long approver = getSuperApprover(orgApproverMap, userMainOrgId, e);
            if (approver == 0L) {
                return;
            }
            approvers.add(approver);
        });

        return approvers;
    }

    /**
     * Returns 0 when nothing resolves. If the organisation has a mapped approver, that id is used.
     * A -1 marker is replaced by the first direct superior of the user, or 0 if the user has none.
     */
    private Long getSuperApprover(Map<Long, Long> orgApproverMap, Long userMainOrgId, Long userId) {
        Long approver = 0L;
        Long approverInfo = orgApproverMap.get(userMainOrgId);
        if (approverInfo != null && approverInfo != 0L) {
            approver = approverInfo;

            if (approver == -1L) {  // 直接上级
                Set<Long> superiors = GetUsersUtil.getInstance().getUsersByType(Collections.singleton(userId),
                        ApproverRelationEnum.DIRECT_SUPERIOR, false);
                if (superiors.size() != 0) {
                    approver = superiors.iterator().next();
                } else {
                    approver = 0L;
                }
            }
        } else {
            // An unmapped organisation moves up to its direct superior organisation, in the view
            // named by the first argument, and the lookup repeats. For example, org 30 is unmapped
            // and its parent 20 maps to user 55, so the result is 55. An empty superior map ends
            // the climb with 0.
            Map<Long, Long> superOrgIdMap = OrgUnitServiceHelper.getDirectSuperiorOrg("01",
                    Collections.singletonList(userMainOrgId));
            if (superOrgIdMap.size() != 0) {
                approver = getSuperApprover(orgApproverMap, superOrgIdMap.get(userMainOrgId), userId);
            }
        }

        return approver;
    }

    private Set<Long> getRelationApprovers(ApproverRelationEnum relation, String referField, ApproveBill approveBill) {
        // Checks run in a fixed order, reference field, then resolved reference people, then
        // relation, and the first failure throws a localised KDBizException.
        if (StringUtils.isEmpty(referField)) {
            throw new KDBizException(ResManager.loadKDString("未获取到审批单中的参照人字段信息。",
                    "CentralWorkflowApprover_7", "epm-eb-formplugin", new Object[0]));
        }

        Set<Long> reporter = getReportersByReferField(referField, approveBill);
        if (reporter.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("未获取到审批单中的参照人信息。",
                    "CentralWorkflowApprover_1", "epm-eb-formplugin", new Object[0]));
        }

        if (relation == null) {
            throw new KDBizException(ResManager.loadKDString("未获取到方案中的行政审批关系。",
                    "CentralWorkflowApprover_2", "epm-eb-formplugin", new Object[0]));
        }

        // Applies the administrative relation to every reference person at once. The last argument
        // is false, as in the direct-superior lookup.
        return GetUsersUtil.getInstance().getUsersByType(reporter, relation, false);
    }

    private Set<Long> getReportersByReferField(String referField, ApproveBill approveBill) {
        Set<Long> reporters = new HashSet<>(16);
        // Creator, modifier and auditor each give one id from the bill. "reporter" gives every
        // entry reporter, and any other field name is read as a base-data field from the stored
        // bill.
        switch (referField) {
            case "creater":
                reporters.add(approveBill.getCreator());
                break;
            case "modifier":
                reporters.add(approveBill.getModifier());
                break;
            case "auditor":
                reporters.add(approveBill.getAuditor());
                break;
            case "reporter":
                // 获取填报人信息
                reporters.addAll(getReporters(approveBill));
                break;
            default:
                // 其他参照字段（按基础资料字段获取）
                Set<Long> otherBaseDataFieldInBill = getOtherBaseDataFieldInBill(referField, approveBill);
                reporters.addAll(otherBaseDataFieldInBill);
                break;
        }
        return reporters;
    }

    /**
     * 获取填报人信息
     */
    private Set<Long> getReporters(ApproveBill approveBill) {
        List<ApproveBillEntry> approveBillEntries = approveBill.getApproveBillEntries();
        // Gathers the reporter of every bill entry into a set, so repeated reporters count once.
        return approveBillEntries.stream().map(ApproveBillEntry::getReporter).collect(Collectors.toSet());
    }

    /**
     * 获取审批单中其他基础资料字段
     */
    public Set<Long> getOtherBaseDataFieldInBill(String referField, ApproveBill approveBill) {
        Set<Long> fieldData = new HashSet<>(16);
        // 存在父级审批单时使用父级审批单
        Long id = approveBill.getId();
        if (approveBill.getParentId() != null && approveBill.getParentId() > 0L) {
            id = approveBill.getParentId();
        }
        // 获取流程中的审批单数据对象
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "eb_centralappbill");
        // Header fields are searched first. Only when the header yields nothing is the report
        // entry collection searched, where one field can name many people.
        DynamicObjectType dataEntityType = bill.getDynamicObjectType();
        fieldData.addAll(getBaseDataFieldInDynamicObject(referField, dataEntityType, bill, null));
        // 审批单中没有参照字段，可能是在报表分录中，获取审批单中报表分录对应数据对象
        if (fieldData.size() == 0) {
            DynamicObjectCollection centralAppRptEntity = bill.getDynamicObjectCollection("centralapprptentity");
            DynamicObjectType dynamicObjectType = centralAppRptEntity.getDynamicObjectType();
            fieldData.addAll(getBaseDataFieldInDynamicObject(referField, dynamicObjectType, null, centralAppRptEntity));
        }
        return fieldData;
    }

    /**
     * 从数据类型中获取基础资料类型字段
     *
     * @param entryEntity    报表分录
     */
    private Set<Long> getBaseDataFieldInDynamicObject(String referField, DynamicObjectType dataEntityType
            , DynamicObject bill, DynamicObjectCollection entryEntity) {
        Set<Long> reporters = new HashSet<>(16);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Only a property whose name equals the field and whose type name contains "DynamicObject"
        // counts, which excludes plain-valued fields.
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (referField.equals(name)) {
                Class<?> propertyType = property.getPropertyType();
                String typeName = propertyType.getName();
                if (!typeName.contains("DynamicObject")) {
                    continue;
                }
                // Passing a bill means header mode and gives at most one id, skipped when the
                // field is empty. Passing null means entry mode, which reads the "<field>.id"
                // value from every entry row.
                if (bill != null) { // 单据头（一个人）
                    DynamicObject dynamicObject = bill.getDynamicObject(referField);
                    if (dynamicObject != null) {
                        reporters.add(bill.getDynamicObject(referField).getLong("id"));
                    }
                } else { // 报表分录（多个人）
                    reporters.addAll((Collection<? extends Long>) entryEntity.stream().map(e -> e.getLong(referField + ".id"))
                            .collect(Collectors.toSet()));
                }
            }
        }
        return reporters;
    }

    public String getPlanByWorkFlow(String businessKey, String curNode) {
        Set<String> planObjs = new HashSet<>(16);
        // Reads the next user-task nodes for the business key and fails if there are none. Process
        // variables are taken from the process that contains the first next node.
        List<Map<String, Object>> nextNodes = WorkflowServiceHelper.getNextUserTaskNodeByBusinessKey(businessKey);
        if (nextNodes == null || nextNodes.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("获取到下一个审批节点信息失败。",
                    "ApprovePlanUtil_0", "epm-eb-business", new Object[0]));
        }
        FlowElement obj = (FlowElement) nextNodes.get(0).get("nextNode");
        FlowElementsContainer parentContainer = obj.getParentContainer();
        List<Variable> variables = ((kd.bos.workflow.bpmn.model.Process) parentContainer).getVariables();
        // With a current node number, the plan is the default value of the variable named after
        // that node.
        if (StringUtils.isNotEmpty(curNode)) {
            return getPlanInWFContainerVar(variables, curNode);
        } else {
            // Without a current node, every incoming flow of every next node is gathered. A node
            // that is not an AuditTask is cast as an EndEvent.
            List<SequenceFlow> incomingFlows = new ArrayList<>(16);
            for (Map<String, Object> nextNode : nextNodes) {
                Object node = nextNode.get("nextNode");
                if (node instanceof AuditTask) {
                    incomingFlows.addAll(((AuditTask) node).getIncomingFlows());
                } else {
                    incomingFlows.addAll(((EndEvent) node).getIncomingFlows());
                }
            }
            // Each flow's source node number must match a variable name, or the method throws with
            // that number. The distinct default values are joined with commas, in set iteration
            // order.
            for (SequenceFlow incomingFlow : incomingFlows) {
                FlowElement sourceFlowElement = incomingFlow.getSourceFlowElement();
                String number = sourceFlowElement.getNumber();
                Object planObj = null;
                for (Variable variable : variables) {
                    if (number.equals(variable.getName())) {
                        planObj = variable.getDefaultValue();
                        break;
                    }
                }
                if (planObj == null) {
                    throw new KDBizException(ResManager.loadResFormat("工作流节点%1未获取到流程变量。",
                            "ApprovePlanUtil_1", "epm-eb-business", new Object[]{number}));
                }
                planObjs.add(planObj.toString());
            }
            return String.join(",", planObjs);
        }
    }

    //从流程变量中获取指定节点对应的方案信息
    private String getPlanInWFContainerVar(List<Variable> variables, String number) {
        // Finds the first variable whose name equals the node number and returns its default value
        // as text. It throws when no such variable exists or its default value is null.
        Object planObj = null;
        for (Variable variable : variables) {
            if (number.equals(variable.getName())) {
                planObj = variable.getDefaultValue();
                break;
            }
        }
        if (planObj == null) {
            throw new KDBizException(ResManager.loadResFormat("工作流节点%1未获取到流程变量。",
                    "ApprovePlanUtil_1", "epm-eb-business", new Object[]{number}));
        }
        return planObj.toString();
    }

    /**
     * Returns one mutex entry per other scheme that overlaps the current schemes in both
     * organisations and accounts, keyed by that scheme's id.
     */
    public Map<Long, CentralSchemeMutexInfo> getCentralSchemeMutexInfo(Set<Long> curCentralSchemeIds, Set<Long> othersCentralSchemeIds) {
        Map<Long, CentralSchemeMutexInfo> map = new HashMap<>(16);

        // 获取集中方案信息（按全明细获取）
        Set<Long> allSchemeIds = new HashSet<Long>(16) {
            {
                addAll(curCentralSchemeIds);
                addAll(othersCentralSchemeIds);
            }
        };
        List<CentralScheme> centralSchemes = ApprovePlanUtil.getInstance().getCentralSchemesById(new ArrayList<>(allSchemeIds), true);
        if (centralSchemes == null) {
            return map;
        }
        Map<Long, CentralScheme> centralSchemeMap = centralSchemes.stream().collect(Collectors.toMap(CentralScheme::getId, u -> u));
        // 计算当前集中方案的组织、科目集合
        Set<Long> entities = new HashSet<>(16);
        Set<Long> accounts = new HashSet<>(16);

        for (Long curSchemeId : curCentralSchemeIds) {
            if (centralSchemeMap.get(curSchemeId) == null) {
                continue;
            }
            entities.addAll(centralSchemeMap.get(curSchemeId).getEntities());
            accounts.addAll(centralSchemeMap.get(curSchemeId).getAccounts());
        }

        for (Long otherSchemeId : othersCentralSchemeIds) {
            if (centralSchemeMap.get(otherSchemeId) == null) {
                continue;
            }
            // 获取组织+科目互斥信息
            Set<Long> mutexEntities = new HashSet<>(CollectionUtils.retainAll(entities, centralSchemeMap.get(otherSchemeId).getEntities()));
            Set<Long> mutexAccounts = new HashSet<>(CollectionUtils.retainAll(accounts, centralSchemeMap.get(otherSchemeId).getAccounts()));
            // 组织与科目均有交集时视为互斥
            if (CollectionUtils.isNotEmpty(mutexEntities) && CollectionUtils.isNotEmpty(mutexAccounts)) {
                CentralSchemeMutexInfo centralSchemeMutexInfo = new CentralSchemeMutexInfo(centralSchemeMap.get(otherSchemeId).getId(),
                        centralSchemeMap.get(otherSchemeId).getNumber(), centralSchemeMap.get(otherSchemeId).getName(), mutexAccounts,
                        mutexEntities);
                //如果互斥了放到返回结果中
                map.put(otherSchemeId, centralSchemeMutexInfo);
            }
        }

        return map;
    }
}
