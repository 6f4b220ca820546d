/*
 * Reads approval bills from eb_approvebill and report processes from eb_reportprocess through
 * BusinessDataServiceHelper, and turns the rows into ApproveBillInfo and ApproveBillSubMitDim
 * objects. Bill searches start from getFilter, which sets the allowed statuses and organizations.
 * Model, template and central-bill filters are added next, and setOtherFilters adds the period,
 * data type and version filters. Status lookups take a report process status either from a central
 * child bill or from the cached report process row, and getIsLock turns that status into a lock
 * decision. Most methods return null, not an empty result, on null or empty input.
 */
package kd.epm.eb.common.approveBill;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ApproveBillQuery {
    private final static Log log = LogFactory.getLog(ApproveBillQuery.class);

    public static final String APPROVE_LOCK_TYPE = "APPROVE_LOCK_TYPE";
    public static final String NO_LOCK = "NO_LOCK";
    public static final String APPROVE_NO_LOCK = "APPROVE_NO_LOCK";
    public static final String LOCK_ALL = "LOCK_ALL";

    /**
     * The shared instance is created eagerly and holds no mutable state. The class still has a
     * default public constructor, so a subclass can override setOtherFilters.
     */
    private static final ApproveBillQuery instance = new ApproveBillQuery();

    public static ApproveBillQuery getInstance() {
        return instance;
    }

    /**
     * Selects every field that getApproveBillSubMitDim reads, including the template entries, so
     * these rows can be passed straight to it, as loadSubMitDimOnBill does.
     */
    public DynamicObject[] queryBillInfsByIds(Set<Long> canDoBills) {
        if (canDoBills == null || canDoBills.size() == 0) {
            return null;
        }
        String selects = "id,billno,modelid.id,billstatus,createrid.id,eborgid.id,dim_datatype.id,dim_period.id," +
                "dim_version.id,entryentity.tempid,orgviewid.id,bizmodelid.id,committype,selectorg,parentbillid";
        return BusinessDataServiceHelper.load("eb_approvebill",
                selects, new QFilter[] {new QFilter("id", QCP.in,canDoBills)});
    }

    /**
     * Loads only bill ids whose model, organization, data type, version, period, view, business
     * model and selectorg all match the given dimension. Bills in save, reject or discard status
     * are left out.
     */
    public DynamicObject[] queryBillInfs(ApproveBillSubMitDim subMitDim) {
        if (subMitDim == null) {
            return null;
        }
        String selects = "id";
        QFilter qFilter = new QFilter("dim_datatype.id", QCP.equals, subMitDim.getDataTypeId())
                .and("modelid.id", QCP.equals, subMitDim.getModelId())
                .and("eborgid.id", QCP.equals, subMitDim.getOrgId())
                .and("dim_version.id", QCP.equals, subMitDim.getVersionId())
                .and("dim_period.id", QCP.equals, subMitDim.getYearPeriodId())
                .and("orgviewid.id", QCP.equals, subMitDim.getViewId())
                .and("bizmodelid.id", QCP.equals, subMitDim.getBizModelId())
                .and("selectorg", QCP.equals, subMitDim.getSelectOrg())
                .and("billstatus", QCP.not_in,
                        Arrays.asList(ApproveBillStatus.SAVE.getNumber(), ApproveBillStatus.REJECT.getNumber(),
                                ApproveBillStatus.DISCARD.getNumber()));
        return BusinessDataServiceHelper.load("eb_approvebill", selects, qFilter.toArray());
    }

    /**
     * Keeps the bills whose master flag is set. getApproveBillInfos sets that flag when the bill's
     * organization equals the submitting organization. Together with getSecondSubmitBills this
     * splits the input into two disjoint lists.
     */
    public Collection<ApproveBillInfo> getMasterSubmitBills(Collection<ApproveBillInfo> appBills) {
        if (appBills == null || appBills.size() == 0) {
            return null;
        }
        Collection<ApproveBillInfo> returns = new ArrayList<>(appBills.size());
        for (ApproveBillInfo appBill : appBills) {
            if (!appBill.isMaster()) {
                continue;
            }
            returns.add(appBill);
        }
        return returns;
    }

    public Collection<ApproveBillInfo> getSecondSubmitBills(Collection<ApproveBillInfo> appBills) {
        if (appBills == null || appBills.size() == 0) {
            return null;
        }
        Collection<ApproveBillInfo> returns = new ArrayList<>(appBills.size());
        for (ApproveBillInfo appBill : appBills) {
            if (appBill.isMaster()) {
                continue;
            }
            returns.add(appBill);
        }
        return returns;
    }

    /**
     * queryBillInfos throws KDBizException if submitDim or its model or version id is null, so
     * callers must fill those in first.
     */
    public Map<Long, ApproveBillInfo> getApproveBillInfos(ApproveBillSubMitDim submitDim, int type, boolean isIncludeA) {
        DynamicObject[] billInfos = queryBillInfos(submitDim, type, isIncludeA);
        return getApproveBillInfos(submitDim, billInfos);
    }

    /**
     * When submitDim is given, its org id must not be null, because compareTo is called on it.
     * With a null submitDim every bill is marked as not master.
     */
    public Map<Long, ApproveBillInfo> getApproveBillInfos(ApproveBillSubMitDim submitDim, DynamicObject[] dys) {
        if (dys == null || dys.length == 0) {
            return null;
        }
        Map<Long, ApproveBillInfo> returns = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            ApproveBillInfo billInfo = new ApproveBillInfo();
            // This dimension only receives model, organization, data type, version, period and
            // template ids. View, business model, commit type and selectorg are left unset, unlike
            // in getApproveBillSubMitDim.
            ApproveBillSubMitDim subMitDim = new ApproveBillSubMitDim();
            billInfo.setFid(dy.getLong("id"));
            billInfo.setBillNo(dy.getString("billno"));
            billInfo.setBillStatus(dy.getString("billstatus"));
            billInfo.setCreatorId(dy.getLong("createrid.id"));
            billInfo.setMaster(submitDim == null ? false :
                    submitDim.getOrgId().compareTo(dy.getLong("eborgid.id")) == 0);
            subMitDim.setModelId(dy.getLong("modelid.id"));
            subMitDim.setOrgId(dy.getLong("eborgid.id"));
            subMitDim.setDataTypeId(dy.getLong("dim_datatype.id"));
            subMitDim.setVersionId(dy.getLong("dim_version.id"));
            subMitDim.setYearPeriodId(dy.getLong("dim_period.id"));
            DynamicObjectCollection dt = (DynamicObjectCollection)dy.get("entryentity");
            Set<Long> tempIds = new HashSet<>(dt.size());
            for (int i = 0; i < dt.size(); i++) {
                tempIds.add(((DynamicObject)dt.get(i)).getLong("tempid.id"));
            }
            subMitDim.setTempIds(tempIds);
            billInfo.setSubMitDim(subMitDim);
            returns.put(billInfo.getFid(), billInfo);
        }
        return returns;
    }

    /**
     * A LinkedHashMap keeps the bills in input order, keyed by bill id.
     */
    public Map<Long, ApproveBillSubMitDim> getApproveBillSubMitDims(List<DynamicObject> billInfos) {
        Map<Long, ApproveBillSubMitDim> returns = new LinkedHashMap<>(16);
        if (billInfos == null || billInfos.size() == 0) {
            return null;
        }
        for (DynamicObject doc : billInfos) {
            returns.put(doc.getLong("id"), getApproveBillSubMitDim(doc));
        }
        return returns;
    }

    /**
     * The row must have been loaded with the dimension fields and the entryentity template rows,
     * as queryBillInfsByIds selects them. Otherwise the reads below have nothing to return.
     */
    public ApproveBillSubMitDim getApproveBillSubMitDim(DynamicObject billInfo) {
        ApproveBillSubMitDim subMitDim = new ApproveBillSubMitDim();
        subMitDim.setDataTypeId(billInfo.getLong("dim_datatype.id"));
        subMitDim.setModelId(billInfo.getLong("modelid.id"));
        subMitDim.setOrgId(billInfo.getLong("eborgid.id"));
        subMitDim.setVersionId(billInfo.getLong("dim_version.id"));
        subMitDim.setYearPeriodId(billInfo.getLong("dim_period.id"));
        subMitDim.setViewId(billInfo.getLong("orgviewid.id"));
        subMitDim.setBizModelId(billInfo.getLong("bizmodelid.id"));
        subMitDim.setCommitType(billInfo.getString("committype"));
        subMitDim.setSelectOrg(billInfo.getString("selectorg"));
        DynamicObjectCollection dt = (DynamicObjectCollection)billInfo.get("entryentity");
        Set<Long> tempIds = new HashSet<>(dt.size());
        for (int i = 0; i < dt.size(); i++) {
            tempIds.add(((DynamicObject)dt.get(i)).getLong("tempid_id"));
        }
        subMitDim.setTempIds(tempIds);
        return subMitDim;
    }

    /**
     * getFilter cannot return null here because submitDim was checked above. The template filter
     * is added only for a non-empty template set, so an empty set matches bills of any template.
     */
    private DynamicObject[] queryBillInfos(ApproveBillSubMitDim subMitDim, int type, boolean isIncludeA) {
        if (subMitDim == null || subMitDim.getModelId() == null || subMitDim.getVersionId() == null) {
            throw new KDBizException(ResManager.loadKDString("根据维度获取已提交的单据出错，组织或者版本为空。",
                    "ApproveBillQuery_1", "epm-eb-common"));
        }
        String selectFiled = "id,billno,modelid.id,billstatus,createrid.id,eborgid.id,dim_datatype.id," +
                "dim_period.id,dim_version.id,entryentity.tempid";
        QFilter qFilter = getFilter(subMitDim, type, isIncludeA);
        qFilter.and("modelid", QCP.equals, subMitDim.getModelId());
        if (CollectionUtils.isNotEmpty(subMitDim.getTempIds())) {

            qFilter.and("entryentity.tempid", QCP.in, subMitDim.getTempIds());
        }
        // Central child bills are left out of this search.
        qFilter.and("centralbilltype", "!=", CentralBillType.Child.getNumber());
        setOtherFilters(qFilter, subMitDim);
        return BusinessDataServiceHelper.load("eb_approvebill",
                selectFiled, new QFilter[]{qFilter});
    }

    /**
     * Protected so a subclass can change how period, data type and version narrow the bill search.
     */
    protected void setOtherFilters(QFilter qFilter, ApproveBillSubMitDim subMitDim) {
        qFilter.and("dim_period.id", QCP.equals, subMitDim.getYearPeriodId());
        qFilter.and("dim_datatype.id", QCP.equals, subMitDim.getDataTypeId());
        qFilter.and("dim_version.id", QCP.equals, subMitDim.getVersionId());
    }

    /**
     * Without isIncludeA only statuses B, D and E match; with it, A and C are allowed too. Type 0
     * limits the search to the submitting organization. Types 1 and 2 use parent organizations,
     * with false and true passed to getOrgParents, and type 3 uses sub-organizations. Any other
     * type adds no organization filter.
     */
    private QFilter getFilter(ApproveBillSubMitDim submitDim, int type, boolean isIncludeA) {
        if (submitDim == null) {
            return null;
        }
        List<Member> parents = new ArrayList<>(16);
        List<String> statusLsts = Arrays.asList("B", "D", "E");
        if (isIncludeA) {
            statusLsts = Arrays.asList("A", "B", "C", "D", "E");
        }
        QFilter qFilter = new QFilter("billstatus", QCP.in, statusLsts);
        switch (type) {
            case 0 :
                qFilter.and("eborgid", QCP.equals, submitDim.getOrgId());
                break;
            case 1 :
                parents = ApproveBillCommon.getOrgParents(submitDim, false);
                break;
            case 2 :
                parents = ApproveBillCommon.getOrgParents(submitDim, true);
                break;
            case 3 :
                parents = ApproveBillCommon.getOrgSubs(submitDim, false);
                break;
            default :
                break;
        }
        // For types 1 to 3 with no related organizations found, the filter asks for organization
        // id 0 instead of leaving the organization open. For example, type 2 with no parents gives
        // eborgid = 0. Type 0 already has its filter and skips both branches.
        if (parents != null && parents.size() > 0) {
            qFilter.and("eborgid", QCP.in, getOrgsFromMembers(parents));
        } else if (type >= 1 && type <= 3) {
            qFilter.and("eborgid", QCP.equals, 0L);
        }
        return qFilter;
    }

    private Set<Long> getOrgsFromMembers(List<Member> parents) {
        if (parents == null || parents.size() == 0) {
            return null;
        }
        Set<Long> returns = new HashSet<>(16);
        for (Member parent : parents) {
            returns.add(parent.getId());
        }
        return returns;
    }

    /**
     * Each value is the report status, the bill id, the bill number and the bill status, separated
     * by "!". For example, status 3 with bill 100, number X and status B gives "3!100!X!B". A
     * process without a bill gives the status followed by "!0!!".
     */
    public Map<Long, String> getProcessOtherInfos(Set<Long> reportProcessIds) {
        if (reportProcessIds == null || reportProcessIds.size() == 0) {
            return null;
        }
        Map<Long, String> returns = new HashMap<>(reportProcessIds.size());
        String selects = "id,status,approvebill";
        DynamicObject[] dys = BusinessDataServiceHelper.load("eb_reportprocess", selects,
                new QFilter[] {new QFilter("id", QCP.in, reportProcessIds)});
        if (dys == null) {
            return null;
        }
        for (DynamicObject dy : dys) {
            DynamicObject approvebill = dy.getDynamicObject("approvebill");
            returns.put(dy.getLong("id"),
                    StringUtils.join(dy.getString("status"), "!", approvebill == null ? "0!!" :
                            StringUtils.join(approvebill.getString("id"), "!",
                                    approvebill.getString("billno"), "!", approvebill.getString("billstatus"))));
        }
        return returns;
    }

    /**
     * The switch works on the string, so billStatus must not be null. A maps to temp save, B to
     * underway and E to completed. C, F, D and any other letter fall to incomplete.
     */
    public String switchBillStatus2Rpt(String billStatus) {
        switch (billStatus) {
            case "A" :
                return BgTaskStateEnum.TEMPSAVE.getNumber();
            case "B" :
                return BgTaskStateEnum.UNDERWAY.getNumber();
            case "E" :
                return BgTaskStateEnum.COMPLETED.getNumber();
            case "C" :
            case "F" :
            default:
                return BgTaskStateEnum.INCOMPLETE.getNumber();
        }
    }

    public Integer getProcessStatus(Long reportProcessId) {
        return getProcessStatus(reportProcessId, 0L);
    }

    /**
     * The bill is loaded only when the id passes IDUtils.isNotNull. Otherwise the status comes
     * from the report process row alone.
     */
    public Integer getProcessStatus(Long reportProcessId, Long approveBillId) {
        ApproveBillInfo approveBillInfo = null;
        if(IDUtils.isNotNull(approveBillId)) {
            approveBillInfo = ApproveBillHelper.queryBill(approveBillId);
        }
        return getProcessStatus(reportProcessId, approveBillInfo);
    }

    public String getProcessStatusStr(Long reportProcessId, Long approveBillId) {
        return getProcessStatus(reportProcessId, approveBillId).toString();
    }

    /**
     * For a central child bill the status comes from the bill rather than the report process row.
     * The report id is switched to the bill's source report when one is set, and the status string
     * is parsed as an integer, so it must be numeric. Otherwise the status is read from the cached
     * eb_reportprocess row, and a missing row or an empty status gives 0.
     */
    public Integer getProcessStatus(Long reportProcessId, ApproveBillInfo approveBillInfo) {
        if(approveBillInfo != null &&
                approveBillInfo.getCentralBillType() == CentralBillType.Child) {
            if (IDUtils.isNotEmptyLong(approveBillInfo.getSourceRptId())) {
                reportProcessId = approveBillInfo.getSourceRptId();
            }
            return Integer.valueOf(switchStatus4CentralBill(approveBillInfo.getBillId(), reportProcessId, approveBillInfo.getStatus4Rpt()));
        }

        String selects = "status";
        DynamicObject dy = null;
            dy = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess", selects,
                    new QFilter[] { new QFilter("id", QCP.equals, IDUtils.toLong(reportProcessId)) });
        if (dy == null) {
            return 0;
        }
        return dy.get("status") == null ? 0 : dy.getInt("status");
    }

    /**
     * Only the incomplete status can change: it becomes underway when the report process is not
     * among the bill's not-yet-submitted processes. For example, incomplete with report 7 absent
     * from that list returns underway. Every other status is returned unchanged.
     */
    public String switchStatus4CentralBill(Long billId, Long rptProcessId, String status) {
        if(BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)
                && !CentralBillRptSubmitHelper.getNotSubmitRptProcessIds(billId).contains(rptProcessId)) {
            status = BgTaskStateEnum.UNDERWAY.getNumber();
        }
        return status;
    }

    /**
     * Returns false at once for an empty id. reportProcessId is later parsed again with
     * Long.parseLong, so it must be a decimal number.
     */
    public boolean getIsLock(String reportProcessId, ApproveBillInfo approveBillInfo, Long modelId, IFormView view) {
        if (StringUtils.isEmpty(reportProcessId)) {
            return false;
        }
        Long reportProcess = IDUtils.toLong(reportProcessId);
        Integer status = getProcessStatus(reportProcess, approveBillInfo);
        boolean isLock = false;
        switch (status) {
            // Status 5 always locks.
            case 5 :
                isLock = true;
                break;
            // Status 3 locks unless ApproveAdjustUtils allows adjustment. The report counts as
            // virtual when it differs from the bill's source report, and with no bill the bill id
            // is 0 and the report is not virtual. Every other status leaves the report unlocked.
            case 3 :
                boolean isVirtual = false;
                Long billId;
                if (approveBillInfo != null) {
                    billId = approveBillInfo.getBillId();
                    if (!reportProcess.equals(approveBillInfo.getSourceRptId())) {
                        isVirtual = true;
                    }
                } else {
                    billId = 0L;
                }
                boolean approveAdjust = ApproveAdjustUtils.getInstance().approveAdjust(modelId, Long.parseLong(reportProcessId), view, billId, isVirtual);
                // A central main bill never allows adjustment, so in status 3 it is always locked.
                if(approveBillInfo != null &&
                        approveBillInfo.getCentralBillType() == CentralBillType.Main) {
                    approveAdjust = false;
                }
                isLock = !approveAdjust;
                break;
            default :
                break;
        }
        // isLock is reassigned above, so this final copy is needed for the lambda below to capture
        // it.
        boolean result = isLock;
        // The message is passed as a lambda, so the JSON of the bill is built only if the logging
        // helper calls it.
        CommonServiceHelper.handleLogBySign(log, "getIsLock:billInfo",
                () -> String.format("getIsLock-s:%s,r:%s,l:%s,b:%s",
                    status, reportProcessId, result, SerializationUtils.toJsonString(approveBillInfo)),
                ApproveBillQuery.class.getSimpleName(), "getIsLock");
        return isLock;
    }

    /**
     * A set holding one id is never empty, so queryBillInfsByIds queries the bill here. The result
     * is null when no bill with that id exists.
     */
    public ApproveBillSubMitDim loadSubMitDimOnBill(Long billId) {
        DynamicObject[] dynamicObjects = this.queryBillInfsByIds(Sets.newHashSet(billId));
        ApproveBillSubMitDim mitDim = null;
        if(dynamicObjects.length > 0) {
            mitDim = this.getApproveBillSubMitDim(dynamicObjects[0]);
        }

        return mitDim;
    }

}
