/*
 * Decides whether a report in the approval stage may still be adjusted, and defines the button
 * keys used by batch approval actions. approveAdjust runs a fixed chain of checks: a page-cache
 * flag left by an earlier positive answer, the form it was opened from, the model's adjustment
 * mode, whether a superior organization already has an approval bill, and finally the reject
 * status from the approval bill service. The superior check takes entity, period, version and data
 * type from the page cache. It falls back to the last F7 selections and then to the task list
 * record, before comparing organization long numbers in the entity dimension.
 */
package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;

public class ApproveAdjustUtils implements BgTaskExecuteConstant {

    public static final String CANCEL_CLOSE_KEY = "btn_batchcancel";
    public static final String APPROVE_CLOSE_KEY = "btn_batchapprove";
    public static final String APPROVE_CLOSE_KEY_TIP = "btn_batchapprove_tip";
    public static final String UN_AUDIT_CLOSE_KEY = "btn_batchunapprove";
    public static final String REJECT_CLOSE_KEY = "btn_reject";
    /**
     * Single shared instance; the methods keep no state of their own and work through the passed
     * view's page cache.
     */
    private static final ApproveAdjustUtils instance = new ApproveAdjustUtils();

    private static final Log log = LogFactory.getLog(ApproveAdjustUtils.class);

    public static ApproveAdjustUtils getInstance() {
        return instance;
    }

    /**
     * 审批：调整权限管控：PRS，PEIP管控；
     *
     * @param modelId         预算模型id
     * @param reportProcessId 周报id
     * @param view            当前界面
     * @param approveBillId   当前审批单id
     * @return 是否允许调整：true 允许，false 不允许
     */
    public boolean approveAdjust(Long modelId, Long reportProcessId, IFormView view, Long approveBillId) {
        // Delegates with isVirtual false, so a supplied approval bill id takes precedence over the
        // one stored on the report process.
        return approveAdjust(modelId, reportProcessId, view, approveBillId, false);
    }

    /**
     * @param isVirtual 是否虚拟审批流；
     *                  true:使用周报上的审批单判断；
     *                  false:优先使用传入的审批单，为空时使用周报上的审批单；
     */
    public boolean approveAdjust(Long modelId, Long reportProcessId, IFormView view, Long approveBillId, Boolean isVirtual) {
        // A null view counts as allowed. Once a view has been granted adjustment, the
        // "approveAdjust" page-cache key makes every later call return true. A denial is never
        // cached, so it is evaluated again on each call.
        if (view == null || view.getPageCache().get("approveAdjust") != null) {
            // 如果在判断过调整权限后，就不需要在判断了
            return true;
        }

        if (isFromReportQuery(view)) {
            log.info("approveAdjust:false,isFromReportQuery");
            return false;
        }
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String approveBill = (String) formShowParameter.getCustomParam("approveBill");
        // A report opened from the execute-task form without an approveBill custom parameter is
        // not adjustable.
        if (StringUtils.isEmpty(approveBill)
            && "eb_executetask".equals(formShowParameter.getFormId())) {
            return false;
        }

        // 变更调整处理逻辑：非管理模式才需要校验
        boolean approveAdjust = CommonUtils.approveAdjust(modelId);
        if (!approveAdjust) {
            // 管理模式不校验；
            return false;
        }
        long templateId = 0;
        // The report process supplies the template id for the superior check and, when needed, its
        // default approval bill. If no process row is found, the template id stays 0 and the
        // passed bill id is used, or 0 when it was null.
        DynamicObject dy = QueryServiceHelper.queryOne("eb_reportprocess", "approvebill,template", new QFilter[]{new QFilter("id", "=", reportProcessId)});
        if (IDUtils.isNull(approveBillId)) {
            approveBillId = 0L;
        }
        if (dy != null) {
            templateId = dy.getLong("template");
            // Example: a null bill id with isVirtual false becomes 0, so the process's approvebill
            // is used; bill id 5 with isVirtual true is still replaced by the process's bill.
            if (approveBillId.longValue() == 0 || isVirtual) {
                // 如果实际审批单为空，则使用周报默认审批单判断
                approveBillId = dy.getLong("approvebill");
            }
        }

        // PEIP：判断上级组织是否已提交
        boolean isParentEntityInApprove = isParentEntityInApprove(view, templateId, modelId);
        if (isParentEntityInApprove) {
            log.info(String.format("approveAdjust:false,PEIP:temp:%s,model:%s", templateId, modelId));
            return false;
        }
        // PRS: 查询周报的驳回状态，判断是否可调整
        RejectStatus processRejectStatus = (RejectStatus) DispatchServiceHelper.invokeBizService("epm", "eb", "ApproveBillService",
            "getProcessRejectStatusForService",new Object[]{reportProcessId, approveBillId});
        // The service result is cast to RejectStatus and its canAdjust flag is the final answer;
        // only a true answer is stored in the page cache.
        boolean canAdjust = processRejectStatus.getCanAdjust();
        if (canAdjust) {
            // 缓存控制
            view.getPageCache().put("approveAdjust", "1");
        }
        log.info(String.format("approveAdjust:%s,PRS:rpt:%s,bill:%s", canAdjust, reportProcessId, approveBillId));
        return canAdjust;
    }

    private boolean isFromReportQuery(IFormView view) {
        if (view == null) {
            return false;
        }
        return "eb_reportquery_new".equals(view.getEntityId());
    }


    /**
     * 上级是否已提交判断
     * 这个上级指的是：上级组织。在对左边树表外的调整也会影响
     * 以下逻辑和取消提交的时候提交人校验一致
     */
    public boolean isParentEntityInApprove(IFormView view, Long templateId, Long modelId) {

        // This overload and the map overload both return false whenever the context they need is
        // missing, which lets approveAdjust go on to the reject-status check.
        if (view == null) {
            return false;
        }
        IPageCache pageCache = view.getPageCache();
        if (pageCache == null) {
            return false;
        }

        // 判断是否有中央单据
        if(ApproveBillHelper.hasCentralBill(view)){
            // When a central bill exists, the superior check is skipped and false is returned.
            return false;
        }

        String org = pageCache.get("current_org");
        String period = pageCache.get("CURRENT_PERIOD");
        String version = pageCache.get("CURRENT_VERSION");
        String dataType = pageCache.get("CURRENT_DATATYPE");
        String viewId = pageCache.get("current_entity_view_id");
        Long view_id = ConvertUtils.toLong(viewId);

        Map<String, Long> dimMembers;
        // The page cache is used directly only when organization, period, version and data type
        // are all present. Otherwise the F7 selections fill in what they can, and the task list
        // record supplies just the data type, version and period still missing. If that record is
        // not found, the answer is false.
        if (StringUtils.isEmpty(period) || StringUtils.isEmpty(org) || StringUtils.isEmpty(version) || StringUtils.isEmpty(dataType)) {
            // 如果缓存里没有，去f7缓存找
            dimMembers = getUserSelectF7FromCache(pageCache);

            if (!dimMembers.containsKey(SysDimensionEnum.Entity.getNumber())) {
                // The page-cache organization is used only when no F7 selection exists for the
                // entity dimension.
                dimMembers.put(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(org));
            }

            if (!dimMembers.containsKey(SysDimensionEnum.DataType.getNumber())
                || !dimMembers.containsKey(SysDimensionEnum.Version.getNumber())
                || !dimMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                // 如果f7缓存里也没有，还是在任务配置里在取一下吧
                Long taskPk = ConvertUtils.toLong(pageCache.get("current_taskp"));
                DynamicObject taskP = QueryServiceHelper
                    .queryOne("eb_tasklist", "year, version, datatype",
                        new QFilter[]{new QFilter("id", "=", taskPk)});
                if (taskP == null) {
                    return false;
                }

                if (!dimMembers.containsKey(SysDimensionEnum.DataType.getNumber())) {
                    dimMembers.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype"));
                }
                if (!dimMembers.containsKey(SysDimensionEnum.Version.getNumber())) {
                    dimMembers.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version"));
                }
                if (!dimMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getLong("year"));
                }
            }
        } else {
            dimMembers = new HashMap<>(16);
            // Here all four strings are present and must be numeric, or Long.parseLong throws.
            dimMembers.put(SysDimensionEnum.Entity.getNumber(), Long.parseLong(org));
            dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), Long.parseLong(period));
            dimMembers.put(SysDimensionEnum.Version.getNumber(), Long.parseLong(version));
            dimMembers.put(SysDimensionEnum.DataType.getNumber(), Long.parseLong(dataType));
        }

        return isParentEntityInApprove(dimMembers, templateId, modelId, view_id);
    }

    /**
     * 上级是否已提交判断
     * 这个上级指的是：上级组织。在对左边树表外的调整也会影响
     * 以下逻辑和取消提交的时候提交人校验一致
     *
     * @param dimMembers 查询字段+上级组织，查询上级是否有审批单
     */
    public boolean isParentEntityInApprove(Map<String, Long> dimMembers, Long templateId, Long modelId, Long viewId) {

        if (dimMembers == null || dimMembers.size() == 0) {
            return false;
        }

        // 取出每一个周月报上级组织提交数据
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        // 维度时间
        qFilter.and("dim_period", "=", dimMembers.get(SysDimensionEnum.BudgetPeriod.getNumber()));
        // 维度版本
        qFilter.and("dim_version", "=", dimMembers.get(SysDimensionEnum.Version.getNumber()));
        // 维度数据类型
        qFilter.and("dim_datatype", "=", dimMembers.get(SysDimensionEnum.DataType.getNumber()));
        // 审批表样ID
        qFilter.and("entryentity.tempid", "=", templateId);
        // 审批单状态
        qFilter.and("billstatus", "in", Arrays.asList("B", "E"));
        // Bills are matched on model, period, version, data type, a template in their entry rows,
        // and bill status B or E; only their organization ids are read.
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "eborgid", qFilter.toArray());
        if (approveBills.size() == 0) {
            return false;
        }
        Set<Long> ebOrgIds = approveBills.stream().map(e -> e.getLong("eborgid")).collect(Collectors.toSet());


        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        //主体维度
        Dimension entity = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        // 最小组织
        Long orgId = dimMembers.get(SysDimensionEnum.Entity.getNumber());

        // The current organization must exist in the given view, or there is nothing to compare
        // against.
        Member member = entity.getMember(viewId, orgId);
        if (member == null) {
            return false;
        }
        for (Long ebOrgId : ebOrgIds) {
            Member mem = entity.getMember(viewId, ebOrgId);
            if (mem == null) {
                continue;
            }
            // 是否是上级
            if (mem.getLevel() != member.getLevel() && member.getLongNumber().contains(mem.getLongNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects each page-cache entry whose key starts with "lastselect_" and whose value is set,
     * keyed by the rest of the key. For example, "lastselect_X" with value "12" gives X mapped to
     * 12. A non-numeric value makes Long.valueOf throw.
     */
    private Map<String, Long> getUserSelectF7FromCache(IPageCache pageCache) {
        Map<String, Long> f7KeyValues = new HashMap<>(16);
        for (Map.Entry<String, String> e : pageCache.getAll().entrySet()) {
            if (e.getKey().startsWith("lastselect_") && e.getValue() != null) {
                String dimNumber = e.getKey().substring("lastselect_".length());
                f7KeyValues.put(dimNumber, Long.valueOf(e.getValue()));
            }
        }
        return f7KeyValues;
    }


}
