/*
 * Reads and updates records of the eb_approvebill entity: it finds which report processes still
 * lack an active approval bill for a model, period, version and data type, finds the child bills
 * under collecting main bills, and hands out sort values. Most lookups build a QFilter and call
 * QueryServiceHelper or BusinessDataServiceHelper. loadBillInfo merges the query's
 * one-row-per-template result into one ApproveBillInfo per bill id, and queryBill and the
 * child-bill lookups go through it. Sort values come from a one-row sequence table that is read
 * and advanced under a named lock. The form-view helpers read the bill id stored under
 * "taskApproveBill".
 */
package kd.epm.eb.common.reportprocess.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillSortInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.lock.Lock;

public class ApproveBillHelper {
    /**
     * Selecting entryentity.tempid flattens the entry rows, so a query returns one row per
     * template of each bill; loadBillInfo reads that column through the alias "tempid".
     */
    private final static String ApproveBillInfo_fields = "id,billno,billstatus,createrid,parentbillid,eborgid,centralorg.id,auditnode,centralbilltype,approvetype,createdate,entryentity.tempid as tempid,splitversion,dim_period,dim_version,dim_datatype";

    /**
     * Keeps the processes in scope that have no linked bill, whose linked bill is not among the
     * loaded bills, or whose linked bill has status "C". With isFilterBillStatus false every
     * status is loaded, so any non-"C" bill excludes its process.
     */
    public static List<ReportProcess> getNotApproveBillProcessList(
            Long modelId, Long entityViewId, Long periodId, Long dataTypeId,
            Long versionId, Set<Long> templateIdSet, Set<Long> entityIdSet,
            boolean isFilterBillStatus) {
        List<ReportProcess> result = new ArrayList(16);
        // 已有审批单的单据id及其状态
        Map<Long/* eb_approvebill.id*/, String> map = getApproveBillIdsForAlreadySubmit(
                modelId, periodId, dataTypeId, versionId, isFilterBillStatus);
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(
                modelId, entityViewId, entityIdSet, templateIdSet, periodId, dataTypeId, versionId);
        // 只有一个过程时直接返回
        if (reportProcessList != null && reportProcessList.size() == 1) {
            return reportProcessList;
        }
        // A null process list gives an empty result, so callers never receive null.
        if (reportProcessList != null) {
            for (ReportProcess reportProcess : reportProcessList) {
                Long approveBillId = reportProcess.getApproveBillId();
                // 过程关联的审批单已存在且状态不为 C 时，排除该过程
                if (IDUtils.isNotNull(approveBillId) && map.containsKey(approveBillId)
                        && !StringUtils.equals("C", map.get(approveBillId))) {
                    // 排除掉
                } else {
                    result.add(reportProcess);
                }
            }
        }
        return result;
    }

    /**
     * Maps bill id to billstatus for the bills selected by getApproveBillList. Null rows and ids
     * that IDUtils.isNotNull rejects are skipped.
     */
    public static Map<Long, String> getApproveBillIdsForAlreadySubmit(
            Long modelId, Long periodId, Long dataTypeId,
            Long versionId, boolean isFilterBillStatus) {
        DynamicObject[] approveBillList = getApproveBillList(modelId, periodId, dataTypeId, versionId, isFilterBillStatus);
        Map<Long, String> map = new HashMap<>(16);
        if (approveBillList != null && approveBillList.length > 0) {
            for (DynamicObject e : approveBillList) {
                if (e != null && IDUtils.isNotNull(e.getLong("id"))) {
                    map.put(e.getLong("id"), e.getString("billstatus"));
                }
            }
        }
        return map;
    }

    /**
     * 获取未生成审批单据的过程id
     */
    public static Set<Long> getNotApproveBillProcessIdSet(
            Long modelId, Long entityViewId, Long periodId, Long dataTypeId,
            Long versionId, Set<Long> templateIdSet, Set<Long> entityIdSet,
            boolean isFilterBillStatus) {
        // The list from getNotApproveBillProcessList is never null, so streaming it is fine;
        // duplicate process ids collapse in the set.
        List<ReportProcess> notApproveBillProcessList = getNotApproveBillProcessList(
                modelId, entityViewId, periodId, dataTypeId, versionId, templateIdSet, entityIdSet, isFilterBillStatus);
        return notApproveBillProcessList.stream().map(ReportProcess::getId).collect(Collectors.toSet());
    }

    /**
     * 获取单据集合ID
     */
    public static Set<Long> getApproveBillIdSet(Long modelId, Long periodId, Long dataTypeId,
                                                Long versionId, boolean isFilterBillStatus) {
        Set<Long> result = new HashSet(16);
        DynamicObject[] approveBillList = getApproveBillList(modelId, periodId, dataTypeId, versionId, isFilterBillStatus);
        for (DynamicObject dynamicObject : approveBillList) {
            result.add(dynamicObject.getLong("id"));
        }
        return result;
    }

    /**
     * Filters on model and the three dimension members. It loads only the columns the callers
     * read: id, eborgid, template id and billstatus.
     */
    private static DynamicObject[] getApproveBillList(Long modelId, Long periodId, Long dataTypeId,
                                                      Long versionId, boolean isFilterBillStatus) {
        QFilter filter = new QFilter("modelid", "=", modelId);
        filter.and("dim_period", "=", periodId);
        filter.and("dim_version", "=", versionId);
        filter.and("dim_datatype", "=", dataTypeId);
        // isFilterBillStatus 为 true 时只取状态为 B、C、E 的单据
        if (isFilterBillStatus) {
            filter.and("billstatus", "in", new String[]{"B", "C", "E"});
        }
        return BusinessDataServiceHelper.load("eb_approvebill", "id, eborgid, entryentity.tempid, billstatus", filter.toArray());
    }

    /**
     * Works like getApproveBillList, but the caller gives the statuses; a null or empty list means
     * no status filter at all.
     */
    public static DynamicObject[] getApproveBillListByStatus(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                             List<String> billStatus) {
        QFilter filter = new QFilter("modelid", "=", modelId);
        filter.and("dim_period", "=", periodId);
        filter.and("dim_version", "=", versionId);
        filter.and("dim_datatype", "=", dataTypeId);
        if (CollectionUtils.isNotEmpty(billStatus)) {
            filter.and("billstatus", "in", billStatus);
        }
        return BusinessDataServiceHelper.load("eb_approvebill", "id, eborgid, entryentity.tempid,entryentity.tempid, billstatus", filter.toArray());
    }

    /**
     * 是否中心单据
     */
    public static boolean isCentralApproveBill(Long billId){
        // A bill counts as central here when its parentbillid is not 0. An id with no record also
        // yields false.
        QFilter qFilter = new QFilter("id","=",billId);
        qFilter.and("parentbillid","!=",0L);
        return QueryServiceHelper.exists("eb_approvebill", qFilter.toArray());
    }

    /**
     * Ids that match no record are simply absent from the returned map, so callers should not
     * expect one entry per input id.
     */
    public static Map<Long,Long> getParentApproveBills(Set<Long> billIds){
        Map<Long,Long> parentBillMap = new HashMap<>(16);
        if(billIds ==null || billIds.size()==0) return parentBillMap;
        QFilter qFilter = new QFilter("id","in",billIds);
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill","id, parentbillid",qFilter.toArray());
        bills.forEach(e-> parentBillMap.put(e.getLong("id"),e.getLong("parentbillid")));
        return parentBillMap;
    }

    public static List<ApproveBillInfo> getSubApproveBillList(Long mainBillId){
        return getSubApproveBillList(mainBillId,true);
    }
    /**
     * A main bill without children gets a new empty list rather than null.
     */
    public static List<ApproveBillInfo> getSubApproveBillList(Long mainBillId,boolean containDiscard) {
        Map<Long, List<ApproveBillInfo>> subApproveBillLists = getSubApproveBillLists(Sets.newHashSet(mainBillId),containDiscard);
        return subApproveBillLists.getOrDefault(mainBillId, new ArrayList<>(16));
    }
    public static void deleteAllSubApproveBill(Long mainBillId) {
    }

    public static Map<Long, List<ApproveBillInfo>> getSubApproveBillLists(Set<Long> mainBillIds){
        return getSubApproveBillLists(mainBillIds,true);
    }
    /**
     * 获取归集审批单下的所有子审批单
     *
     * @param mainBillIds 归集审批单id
     * @return ApproveBillInfo
     */
    public static Map<Long, List<ApproveBillInfo>> getSubApproveBillLists(Set<Long> mainBillIds,boolean containDiscard) {
        // Only main bills that have at least one matching child appear as keys in the result.
        Map<Long, List<ApproveBillInfo>> result = new HashMap<>(16);
        if(mainBillIds==null || mainBillIds.isEmpty()){
            return result;
        }
        QFilter qFilter = new QFilter("parentbillid", "in", mainBillIds);
        qFilter.and("centralbilltype", "=", CentralBillType.Child.getNumber());
        if(!containDiscard){
            //过滤作废状态
            qFilter.and("billstatus","!=", ApproveBillStatus.DISCARD.getNumber());
        }
        // loadBillInfo has already merged the template rows, so a child with several templates is
        // added to its parent's list only once.
        Map<Long, ApproveBillInfo> billInfoMap = loadBillInfo(qFilter);
        billInfoMap.values().forEach(billInfo -> result.computeIfAbsent(billInfo.getParentBillId(), key -> new ArrayList<>(16)).add(billInfo));
        return result;
    }

    /**
     * 过滤提取中心单据
     */
    public static Set<Long> filterCentralBill(Set<Long> billIds){
        // Returns the subset of the given ids whose centralbilltype is Child. For null or empty
        // input it returns the immutable empty set, which callers must not modify.
        if (billIds == null || billIds.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Long> centralBillIds = new HashSet<>(billIds.size());
        QFilter qFilter = new QFilter("id","in",billIds);
        qFilter.and("centralbilltype","=", CentralBillType.Child.getNumber());
        DynamicObjectCollection objs = QueryServiceHelper.query("eb_approvebill","id",qFilter.toArray());
        objs.forEach( obj -> centralBillIds.add(obj.getLong("id")));
        return centralBillIds;
    }


    public static Set<Long> getSubApproveBillIdLists(Set<Long> mainBillIds){
        // Uses the overload that keeps discarded children, so discarded child ids are included.
        Map<Long, List<ApproveBillInfo>> subApproveBillLists = getSubApproveBillLists(mainBillIds);
        Set<Long> result = new HashSet<>(subApproveBillLists.size());
        if(subApproveBillLists.size() > 0){
            subApproveBillLists.values().forEach(
                    childBills -> childBills.forEach(
                    childBill -> result.add(childBill.getBillId())
            ));
        }
        return result;
    }

    public static ApproveBillInfo queryBill(Long billId) {
        // A null id gives null, and so does an id with no record, because the map lookup misses.
        if (IDUtils.isNull(billId)) {
            return null;
        }
        return queryBill(Collections.singletonList(billId)).get(billId);
    }

    public static Map<Long, ApproveBillInfo> queryBill(Collection<Long> billIds) {
        // Empty or null input is not guarded here; the collection is passed straight into the "in"
        // filter.
        QFilter qFilter = new QFilter("id", "in", billIds);
        return loadBillInfo(qFilter);
    }

    public static Map<Long, ApproveBillInfo> loadBillInfo(QFilter... qFilters) {
        Map<Long, ApproveBillInfo> result = new HashMap<>(32);
        // 查询单据信息，每个模板一行，合并到同一单据下
        DynamicObjectCollection objs = QueryServiceHelper.query("eb_approvebill", ApproveBillInfo_fields, qFilters);
        if (CollectionUtils.isNotEmpty(objs)) {
            objs.forEach(obj -> {
                // The first row of each bill id builds the ApproveBillInfo, and every row adds its
                // template. For example, bill 7 with templates 11 and 12 comes back as two rows
                // and ends up as one info holding both templates.
                ApproveBillInfo billInfo = result.computeIfAbsent(obj.getLong("id"), k -> new ApproveBillInfo(obj));
                billInfo.addTemplate(obj.getLong("tempid"));
            });
        }
        return result;
    }

    /**
     * 根据主单据id，取其下的子单按单据编码，创建日期，顺序向上增加主单据的sortval
     *
     * @param mainBillObj
     */
    public static void upSortVal4CentralBill(DynamicObject mainBillObj) {
        if (mainBillObj != null) {
            // Children are placed in the gap just below the main bill's value. For example, if the
            // main sortval is 30000, the base is 20000; three children then get 20003, 20002 and
            // 20001, in sorted order.
            long mainBillSortVal = mainBillObj.getLong("sortval") - 10000L;
            DynamicObject[] centralBillObjs = loadCentralBillObj(mainBillObj.getLong("id"), "id,billno,centralorg,sortval,createdate");
            if (centralBillObjs.length > 0) {
                List<CentralBillSortInfo> objSortList = new ArrayList<>(centralBillObjs.length);
                for (DynamicObject obj : centralBillObjs) {
                    if (obj != null) {
                        String billNo = obj.getString("billno");
                        objSortList.add(new CentralBillSortInfo(billNo, obj.getDate("createdate"), obj));
                    }
                }
                // The order is billno first, with createdate breaking ties between equal bill
                // numbers.
                objSortList.sort(Comparator.comparing(CentralBillSortInfo::getBillNo).thenComparing(CentralBillSortInfo::getCreateDate));
                int max = objSortList.size();
                int seq = 0;
                for (CentralBillSortInfo sortInfo : objSortList) {
                    // The first sorted child gets base+max and the last gets base+1, so values
                    // fall from the top of the gap, one step per child.
                    sortInfo.getBillObj().set("sortval", mainBillSortVal + (max - seq));
                    seq++;
                }
                // The sort entries hold the same objects as centralBillObjs, so saving the array
                // persists the new sortval values.
                SaveServiceHelper.save(centralBillObjs);
            }
        }
    }

    /**
     * 返回单据的归集组织id
     *
     * @param billObj
     * @return
     */
    public static Long getCentralOrgId(DynamicObject billObj) {
        // centralorg may be stored as a raw id or as a referenced object, depending on how the
        // bill was loaded. Any other shape, or a null bill, gives 0L.
        if (billObj != null) {
            Object centralOrgObj = billObj.get("centralorg");
            if (centralOrgObj instanceof Long) {
                return (Long) centralOrgObj;
            }
            if (centralOrgObj instanceof DynamicObject) {
                return ((DynamicObject) centralOrgObj).getLong("id");
            }
        }
        return 0L;
    }

    /**
     * 如果单据的sortval还没赋值，则获取赋值
     *
     * @param billObj
     */
    public static void setSortVal(DynamicObject billObj) {
        // A sortval of 0 means no value has been assigned yet. In that case exactly one value is
        // taken from the shared sequence, so calling this again on the same object does not take
        // another.
        long sortVal = billObj.getLong("sortval");
        if (sortVal == 0l) {
            billObj.set("sortval", getSortVal(1)[0]);
        }
    }

    /**
     * 获取指定数量的 sortVal 值
     * 用 t_eb_approvebill_sortseq 表中fseq值，在其基础上每个加上10000
     * t_eb_approvebill_sortseq 是全局仅一条的数据，如果没有则新增
     *
     * @param size
     * @return
     */
    public static Long[] getSortVal(int size) {
        // The read, increment and write of the sequence row run inside the block passed to
        // Lock.lock under the name "approveBillSortVal", so concurrent callers get separate
        // ranges; the timeout is 10*60*1000 ms, which is ten minutes.
        Long[] sortVals = new Long[size];
        Lock.lock(() -> {
                    boolean needInsert = false;
                    long maxSeq;
                    try (DataSet dataSet = DB.queryDataSet("getSortVal", BgFormConstant.DBROUTE,
                            "select fseq from t_eb_approvebill_sortseq")) {
                        if (dataSet.hasNext()) {
                            // The stored fseq is the next unused value. For example, with fseq
                            // 50000 and size 2 this returns 50000 and 60000 and stores 70000.
                            maxSeq = dataSet.next().getLong("fseq");
                        } else {
                            needInsert = true;
                            // With no row yet, numbering starts at 10000. For size 1 this returns
                            // 10000 and inserts a row holding 20000.
                            maxSeq = 10000L;
                        }
                    }
                    for (int i = 0; i < size; i++) {
                        sortVals[i] = maxSeq;
                        maxSeq = maxSeq + 10000L;
                    }
                    if (needInsert) {
                        DB.execute(BgFormConstant.DBROUTE,
                                "insert into t_eb_approvebill_sortseq(fid,fseq) values(?,?)",
                                new Object[]{GlobalIdUtil.genGlobalLongId(), maxSeq});
                    } else {
                        // The update has no WHERE clause, which relies on the table holding just
                        // one row.
                        DB.execute(BgFormConstant.DBROUTE,
                                "update t_eb_approvebill_sortseq set fseq = ?",
                                new Object[]{maxSeq});
                    }
                },
                "approveBillSortVal", 10 * 60 * 1000L);
        return sortVals;
    }

    public static String getAppBillIdStrFromPage(IFormView formView) {
        String result = null;
        if(formView !=null ){
            // Reads the bill id passed as the custom parameter "taskApproveBill" when the form was
            // opened, as a string.
            Object val = formView.getFormShowParameter().getCustomParam("taskApproveBill");
            if(val !=null){
                result = val.toString();
            }
       }
        return result;
    }
    public static Long getAppBillIdFromPage(IFormView formView) {
        if (formView == null) {
            return 0L;
        }
        // The page cache is checked first and the show parameter second. When neither holds a
        // value the result is 0L, the same as for a null view.
        Object paramStr = formView.getPageCache().get("taskApproveBill");
        if (paramStr == null) {
            paramStr = getAppBillIdStrFromPage(formView);
        }
        if (paramStr != null) {
            return IDUtils.toLong(paramStr);
        }
        return 0L;
    }

    public static boolean checkFromCentralBill(IFormView formView){
        Long appBillIdFromPage = getAppBillIdFromPage(formView);
        // The database is queried only when the page actually carries a bill id; otherwise the
        // result is false.
        if(IDUtils.isNotNull(appBillIdFromPage)){
            return isCentralApproveBill(appBillIdFromPage);
        }
        return false;
    }

    /**
     * This tests centralbilltype Child, unlike isCentralApproveBill, which tests for a non-zero
     * parentbillid. It returns true if any of the given ids matches.
     */
    public static boolean hasCentralBill(Collection<Long> billIds) {
        if (CollectionUtils.isEmpty(billIds)) {
            return false;
        }
        QFilter qFilter = new QFilter("id", "in", billIds);
        qFilter.and("centralbilltype", "=", CentralBillType.Child.getNumber());
        return QueryServiceHelper.exists("eb_approvebill", qFilter.toArray());
    }

    public static boolean hasCentralBill(IFormView formView) {
        Long appBillId = getAppBillIdFromPage(formView);
        return IDUtils.isNotNull(appBillId) && hasCentralBill(Collections.singletonList(appBillId));
    }

    /**
     * True only when the bill exists and its status is not DISCARD; an unknown id gives false.
     */
    public static boolean isNormalBill(Long approveBillId){
        QFilter qFilter = new QFilter("id","=",approveBillId);
        qFilter.and("billstatus","!=", ApproveBillStatus.DISCARD.getNumber());
        return QueryServiceHelper.exists("eb_approvebill",qFilter.toArray());
    }
    /**
     * Loads full entity objects, so callers can change and save them, for every Child-type bill
     * under the main bill, whatever its status, with only the properties named in
     * selectProperties.
     */
    public static DynamicObject[] loadCentralBillObj(Long mainBillId,String selectProperties){
        QFilter qFilter = new QFilter("parentbillid", "=", mainBillId);
        qFilter.and("centralbilltype", "=", CentralBillType.Child.getNumber());
        DynamicObject[] objs = BusinessDataServiceHelper.load("eb_approvebill", selectProperties, qFilter.toArray());
        return objs;
    }
}
