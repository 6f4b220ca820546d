/*
 * Works out which report templates, entities and accounts a user may see in a central approval
 * bill. getBizModelFromScheme finds a report scheme's business model. getAccountInPerm returns
 * either the permitted accounts or, for model admins and users with no permission limit, every
 * leaf account in the business model's datasets. filterByPlans narrows the sets held by
 * CentralAppShowInfo to the plans the current user approves. getEntryInfos fills sets that the
 * caller passes in from the bill entries. No state is shared between calls except the static
 * logger.
 */
package kd.epm.eb.business.centralapproval;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.UserUtils;

public class AppBillDataFilterService {

    private static final Log log = LogFactory.getLog(AppBillDataFilterService.class);

    /**
     * Each call builds a new, stateless instance.
     */
    public static AppBillDataFilterService getInstance(){
        return new AppBillDataFilterService();
    }

    /**
    * 获取正文中的业务模型
    */
    public Long getBizModelFromScheme(Long scheme) {
        DynamicObject query = QueryServiceHelper.queryOne("eb_rptscheme", "bizrange", new QFilter[]{new QFilter("id", "=", scheme)});
        // A missing scheme row gives 0L instead of null, so callers always get a number.
        if (query == null) return 0L;
        return query.getLong("bizrange");
    }

    /**
    * 获取有权限的科目
    */
    public Set<Long> getAccountInPerm(Long model, Long bizModel, DataPermTypeEnum perm, Long usrId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model);
        Set<Long> accountSet = new HashSet<>(16);
        // A model admin skips the permission check and gets every leaf account of the business
        // model.
        if(CentralAppBillService.getInstance().isModelAdmin(model,usrId)){
            accountSet.addAll(getAllAccounts(modelCache, Collections.singleton(bizModel)));
        }else{
            //权限校验
            Set<Long> dimMemInPerm = getDimMemInPerm(SysDimensionEnum.Account.getNumber(), Collections.singleton(bizModel), model, perm, usrId);
            // Null from getDimMemInPerm means no permission limit, so all leaf accounts are used;
            // an empty set adds no accounts and leaves the result empty.
            if (dimMemInPerm != null) accountSet.addAll(dimMemInPerm);
            else accountSet.addAll(getAllAccounts(modelCache, Collections.singleton(bizModel)));
        }
        return accountSet;
    }

    /**
    * 获取所有的叶子科目（业务模型下无数据集时返回空）
    */
    public Set<Long> getAllAccounts(IModelCacheHelper modelCache, Set<Long> bizModels) {
        Set<Long> dataSetIds = new HashSet<>(16);
        Set<Long> accounts = new HashSet<>(16);
        bizModels.forEach(e->dataSetIds.addAll(BusinessModelServiceHelper.getInstance().queryDataSetIds(e)));
        // A business model without datasets yields no accounts, not every account.
        if(dataSetIds.size() == 0)return accounts;
        accounts.addAll(getAccountByDatasets(modelCache, dataSetIds));
        return accounts;
    }

    private Set<Long> getAccountByDatasets(IModelCacheHelper modelCache, Set<Long> dataSetIds) {
        Set<Long> memList = new HashSet<>(16);
        if(CollectionUtils.isEmpty(dataSetIds))return memList;
        // Only leaf accounts are kept; those with a null dataset id pass for any dataset set, the
        // rest must belong to one of the given datasets.
        memList = modelCache.getMembers(SysDimensionEnum.Account.getNumber()).stream()
                .filter(Member::isLeaf).filter(m -> m.getDatasetId() == null || dataSetIds.contains(m.getDatasetId())).map(BaseCache::getId).collect(Collectors.toSet());
        return memList;
    }

    /**
     * Joins the permitted member ids of dimension dimNum over all business models; null stands for
     * "no limit".
     */
    public Set<Long> getDimMemInPerm(String dimNum, Set<Long> bizModels, Long model, DataPermTypeEnum perm, Long usrId) {
        Set<Long> dimMem = new HashSet<>(16);
        for(Long bizModel : bizModels){
            Set<Long> permMemIds = DimMembPermHelper.getPermMembIds(usrId, dimNum, model, bizModel, perm, true);
            // A null from any business model makes the whole result null and drops members already
            // collected.
            if (permMemIds == null) return null;
            if(permMemIds.size() == 0)continue;
            dimMem.addAll(permMemIds);
        }
        return dimMem;
    }

    /**
     * 如果当前用户是审批人，则按审批方案过滤模板、实体和科目
     */
    public void filterByPlans(ApproveBill approveBill,List<ApprovePlan> plans,CentralAppShowInfo showInfo){
        // Set to false as soon as the user approves any regular plan, so the account limit from
        // central schemes is then not applied.
        boolean needAccount = true;
        Set<Long> accounts = new HashSet<>(16);
        Set<Long> templateSet = new HashSet<>(16);
        Set<Long> preEntitySet = new HashSet<>(16);
        // Plan numbers and central scheme ids are added straight into the sets that showInfo
        // returns, so matches are reported back through showInfo.
        Set<String> curPlans = showInfo.getCurPlans();
        Set<Long> curCentralScheme = showInfo.getCurCentralScheme();
        Long usrId = UserUtils.getUserId();
        ApprovePlanUtil instance = ApprovePlanUtil.getInstance();
        for (ApprovePlan plan : plans) {
            boolean isApprover = false;
            if (plan.isCenApprove()) {//中心人员审批
                List<Long> centralPlans = plan.getCentralPlans();
                List<CentralScheme> centralSchemes = instance.getCentralSchemesById(centralPlans, true);
                for (CentralScheme centralScheme : centralSchemes) {
                    Set<Long> approvers = centralScheme.getApprovers();
                    // In a central plan, only schemes that list the user as approver add their
                    // entities and accounts.
                    if (approvers.contains(usrId)) {
                        preEntitySet.addAll(centralScheme.getEntities());
                        accounts.addAll(centralScheme.getAccounts());
                        curCentralScheme.add(centralScheme.getId());
                        isApprover = true;
                    }
                }
            } else {//常规审批
                Set<Long> approverIds = new HashSet<>(16);
                Map<ApproverTypeEnum, List<ApproverDto>> approvers = plan.getApprovers();
                // Approvers of every approver type are resolved against this bill and merged into
                // one set.
                approvers.forEach((key, value) -> approverIds.addAll(instance.getApprovers(key, value, approveBill)));
                if (approverIds.contains(usrId)) {
                    isApprover = true;
                    needAccount = false;
                }
            }

            // Plans the user does not approve add no templates and no plan number.
            if (!isApprover) continue;
            curPlans.add(plan.getNumber());
            templateSet.addAll(plan.getTemplates());
        }

        // The entity set is intersected only if some central scheme matched; for example {1,2,3}
        // kept against {2,4} becomes {2}. With no match the entity set stays as it was.
        if (preEntitySet.size() != 0) {
            Set<Long> orgSet = showInfo.getEntitySet();
            orgSet.retainAll(preEntitySet);
            showInfo.setEntitySet(orgSet);
        }

        // As with entities, an empty templateSet leaves the templates unchanged instead of
        // clearing them.
        if(templateSet.size() != 0){
            Set<Long> templates = showInfo.getTemplates();
            templates.retainAll(templateSet);
            showInfo.setTemplates(templates);
        }

        // Accounts are replaced only when a plan matched and none of the matches was a regular
        // plan; this can set an empty account set if the matched schemes list no accounts.
        if (curPlans.size() != 0 && needAccount) showInfo.setAccountSet(accounts);

    }

    public void getEntryInfos(List<ApproveBillEntry> entity,Set<String> billNos,
                              Set<Long> templates,Set<Long> orgSet, Long modelId){
        // Null or empty entries return early and leave all output sets untouched.
        if(entity == null || entity.size() == 0)return;
        Set<Long> centralOrg = new HashSet<>(16);
        entity.forEach(e->{
            billNos.add(e.getReportBillNo());
            templates.add(e.getTemplate());
            orgSet.add(e.getEntity());
            Long centralEntity = e.getCentralEntity();
            // A central entity of 0 means the entry has none, so it is not collected.
            if (centralEntity != 0L) centralOrg.add(centralEntity);
        });

        //把中心单位下的明细实体加入 orgSet
        if (centralOrg.size() != 1 || !centralOrg.contains(0L)) {
            // Each central entity is expanded with range ALL_DETAIL_INCLUDE in the current model,
            // and the resulting ids are added to orgSet.
            centralOrg.forEach(e -> orgSet.addAll(CentralAppBillService.getInstance()
                    .getEntities(e, 0L, modelId,RangeEnum.ALL_DETAIL_INCLUDE.getIndex())));
        }

    }

    private Set<Long> getDetailEntities( Set<Long> preEntitySet,Long bizModel,Long modelId) {
        Set<Member> detailMembers = new HashSet<>(16);

        String dimNumber = SysDimensionEnum.Entity.getNumber();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // Entity ids are mapped to cached Entity-dimension members.
        Set<Member> members = preEntitySet.stream()
                .map(e -> modelCacheHelper.getMember(dimNumber, e))
                .collect(Collectors.toSet());
        if (members.size() == 0) return new HashSet<>(16);

        // The Entity view comes from the business model's dimension views; without views, no
        // detail entities are returned.
        Map<String, Long> views = modelCacheHelper.getViewsByBusModel(bizModel);
        if (views == null) return new HashSet<>(16);
        Long view = views.get(dimNumber);

        // Members are expanded by number within that view using range ALL_DETAIL_INCLUDE, and the
        // result is reduced to ids.
        members.forEach(e -> detailMembers.addAll(modelCacheHelper.getMember(dimNumber,view,e.getNumber(),
                RangeEnum.ALL_DETAIL_INCLUDE.getIndex())));
        if (detailMembers.size() == 0) return new HashSet<>(16);
        return detailMembers.stream().map(BaseCache::getId)
                .collect(Collectors.toSet());
    }
}
