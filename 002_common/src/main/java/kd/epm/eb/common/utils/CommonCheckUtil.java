/*
 * Checks run against a budget cell, given as a map from dimension number to member number. They
 * test whether its members are leaves, whether it is data-locked, whether it is historical
 * rolling-budget data, whether its change type or audit-trail use blocks adjustment, and whether a
 * report-display business rule applies; a further check decides whether an audit-trail member may
 * be cut or deleted. Member lookups go through IModelCacheHelper, and entity lookups go through
 * cached single-object loads filtered by model and number. The rule check reaches its
 * implementation by reflection and turns each reflection failure into a KDBizException carrying a
 * localized message. The logger is the only shared state.
 */
package kd.epm.eb.common.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;

/**
 * 通用校验工具类
 */
public class CommonCheckUtil {
	
	private static Log log = LogFactory.getLog(CommonCheckUtil.class);
	
    public static boolean cellIsLeafByBusModel(Map<String, String> allDimNum, IModelCacheHelper iModelCacheHelper,
                                         Long busModelByDataSet) {
        // For each dimension, the view bound to the business model is resolved first and the
        // member is then looked up in that view. Members that are not found are ignored, so an
        // empty map, or one whose members are all unknown, yields true.
        for (Map.Entry<String, String> entry : allDimNum.entrySet()) {
            Long viewByBusModelAndDimNumber = iModelCacheHelper.getViewByBusModelAndDimNumber(busModelByDataSet,
                    entry.getKey());
            Member member = iModelCacheHelper.getMember(entry.getKey(), viewByBusModelAndDimNumber,
                    entry.getValue());
            if (member != null) {
                if (!member.isLeaf()) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * 检查数据锁定
     * @param modelId      模型Id
     * @param bizModelId   业务模型Id
     * @param dimenData    维度数据
     */
    public static boolean checkDataLock(Long modelId, Long bizModelId, Map<String, String> dimenData) {
        // The lock cache is selected by the model and business-model pair, and the whole dimension
        // map is checked against it; a true result means the cell is locked.
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModelId);
        boolean dataLock = dataLockCache.isDataLock(dimenData);
        return dataLock;
    }


    /**
     * 场景如果为滚动预算，需要校验维度值 如果预算期间到期日期在滚动预算数据类型开始日期之前，说明是历史滚动预算数据，不允许批量调整
     * @param modelId    模型Id
     * @param dimenData  维度数据
     * @return           boolean
     */
    public static boolean checkRollBudget(Long modelId, Map<String, String> dimenData) {
        // 获取数据类型明细信息
        DynamicObject dataType = getDynamicObjectByNumber(modelId, dimenData.get(SysDimensionEnum.DataType.getNumber()),
            SysDimensionEnum.DataType.getMemberTreemodel());
        final String bizModelKey = "bizmodel";
        // The result is false when the data-type member cannot be found or carries no business
        // model.
        if (dataType == null || dataType.get(bizModelKey) == null) {
            return false;
        }
        // 判断场景
        DynamicObject bizmodel = dataType.getDynamicObject(bizModelKey);
        if (bizmodel == null || bizmodel.get("number") == null) {
            return false;
        }
        String bizModelNumber = bizmodel.getString("number");
        // Only the rolling-budget scenario is checked; any other scenario returns false.
        if (ApplicationScenarioEnum.ROLLBUDGET.getNumber().equals(bizModelNumber)) {
            // 开始日
            Date rollDateStart = dataType.getDate("datestart");

            // 判断到期日期在开始日期之前
            DynamicObject budgetPeriod = getDynamicObjectByNumber(modelId,
                dimenData.get(SysDimensionEnum.BudgetPeriod.getNumber()),
                SysDimensionEnum.BudgetPeriod.getMemberTreemodel());
            Date enddate = budgetPeriod.getDate("enddate");
            // The cell is historical when the budget period ends strictly before the data type's
            // start date. A period with no end date is never treated as historical.
            boolean isRoll = (enddate == null) ? false : enddate.before(rollDateStart);
            return isRoll;
        }
        return false;
    }

    /**
     * 校验当前坐标是否是期初的预提变动类型数据，是否禁止调整
     *
     * @param dimenData 维度数据
     * @return boolean
     */
    public static boolean checkChangeType(Map<String, String> dimenData) {
        if (dimenData == null) {
            return false;
        }
        String changeTypeMemberNumber = dimenData.get(SysDimensionEnum.ChangeType.getNumber());
        if (kd.bos.dataentity.utils.StringUtils.isBlank(changeTypeMemberNumber)) {
            return false;
        }

        // Matching is exact and case-sensitive against these member numbers. A true result means
        // the change type forbids adjustment, and a missing or blank change type gives false.
        List<String> noAdjust = Arrays.asList("EBChanges", "Occupation", "Execute");
        return noAdjust.contains(changeTypeMemberNumber);
    }

    /**
     * 判断审计跟踪是否为某个用途值
     *
     * @param modelCacheHelper 缓存
     * @param dimenData 维度数据
     * @param useEnum 用途
     * @return boolean
     */
    public static boolean checkAuditTrailUse(IModelCacheHelper modelCacheHelper, Map<String, String> dimenData,
                                             AuditTrailUseEnum useEnum) {
        if (dimenData == null || dimenData.size() == 0) {
            return false;
        }
        String auditTrailNumber = dimenData.get(SysDimensionEnum.AuditTrail.getNumber());
        if (kd.bos.dataentity.utils.StringUtils.isBlank(auditTrailNumber)) {
            return false;
        }
        Member member = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrailNumber);
        if (member == null) {
            return false;
        }
        // The use code is tried first. When it maps to no enum value, the audit-trail use code is
        // tried instead.
        AuditTrailUseEnum trailUseEnum = AuditTrailUseEnum.loadAuditTrailUseEnumByCode(member.getUse());
        if (trailUseEnum == null) {
            trailUseEnum = AuditTrailUseEnum.loadAuditTrailUseEnumByCode(member.getAuditTrailUse());
        }
        // This compares enum identity, so a null useEnum returns true when neither code resolves.
        if (useEnum == trailUseEnum) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 通过反射判断当前坐标是否存在报表展示业务规则
     *
     * @param modelCacheHelper 缓存
     * @param dimenData 维度数据
     * @return boolean
     */
    public static boolean checkRules(IModelCacheHelper modelCacheHelper, Map<String, String> dimenData) {
        String classPath = "kd.epm.eb.formplugin.rulemanage.reportshowbizrule.ShowBizRuleUtils";
        String methodName = "getReportShowBizRuleBo";
        try {
            // The class is resolved at runtime, so this module holds no compile-time reference to
            // it.
            Class<?> clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.reportshowbizrule.ShowBizRuleUtils");
            // The class needs an accessible no-argument constructor, and a new instance is created
            // on every call.
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("getReportShowBizRuleBo", Map.class, Long.class, AnalysisContext.class);
            // The model id is passed with a null analysis context. Any non-null result counts as a
            // rule being present.
            Object invoke = method.invoke(instance, dimenData, modelCacheHelper.getModelobj().getId(), null);
            if (invoke == null) {
                return false;
            } else {
                return true;
            }
        } catch (ClassNotFoundException e) {
        	String msg = ResManager.loadKDString("反射调用业务规则校验时找不到对应类。", "CommonCheckUtil_0",
                    "epm-eb-common", new Object[0]);
            throw new KDBizException(e, new ErrorCode(CommonCheckUtil.class.getName(), msg), msg);
        } catch (IllegalAccessException e) {
            String msg = ResManager.loadKDString("反射调用业务规则校验时执行异常。", "CommonCheckUtil_1",
                    "epm-eb-common", new Object[0]);
            throw new KDBizException(e, new ErrorCode(CommonCheckUtil.class.getName(), msg), msg);
        } catch (InstantiationException e) {
            String msg = ResManager.loadKDString("反射调用业务规则校验时执行异常。", "CommonCheckUtil_1",
                    "epm-eb-common", new Object[0]);
            throw new KDBizException(e, new ErrorCode(CommonCheckUtil.class.getName(), msg), msg);
        } catch (NoSuchMethodException e) {
            String msg = ResManager.loadKDString("反射调用业务规则校验时执行异常。", "CommonCheckUtil_1",
                    "epm-eb-common", new Object[0]);
            throw new KDBizException(e, new ErrorCode(CommonCheckUtil.class.getName(), msg), msg);
        } catch (InvocationTargetException e) {
        	// InvocationTargetException wraps whatever the invoked method itself threw, so its
        	// message is extracted separately from the other reflection failures.
        	String msg = getErrInfo(e);
            throw new KDBizException(e, new ErrorCode(CommonCheckUtil.class.getName(), msg), msg);
        }
    }

	private static String getErrInfo(InvocationTargetException e) {
		// The cause information from ThrowableHelper is always logged at info level, whichever
		// message is returned.
		log.info(String.format(ResManager.loadKDString("反射调用业务规则校验时执行异常。%s", "CommonCheckUtil_2", "epm-eb-common", new Object[0]), ThrowableHelper.generateFirstThreadCauseMessageInfo(e,20)),log);
		// The target exception's own message is preferred. Only when it is empty does the generic
		// localized text with cause details become the error message.
		if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(e.getTargetException().getMessage())) 
			return e.getTargetException().getMessage();
		else			
			return  String.format(ResManager.loadKDString("反射调用业务规则校验时执行异常。%s", "CommonCheckUtil_2", "epm-eb-common", new Object[0]), ThrowableHelper.generateFirstThreadCauseMessageInfo(e,20));
	}
    public static DynamicObject getDynamicObjectByNumber(Long modelId, Object number, String entityName) {
        // Both filters apply together, so the number is looked up only within the given model.
        // Callers treat a null result as "not found".
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter numberFilter = new QFilter("number", "=", number);
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, new QFilter[]{modelFilter, numberFilter});
    }

    /**
     * 校验当前坐标审计跟踪维度成员能否删除/剪切
     * 取消审计跟踪用途是报表编制类型的成员能否删除/剪切
     * @param modelCacheHelper  缓存
     * @param memberNumber		成员编码
     * @return boolean
     */
    public static boolean checkCanCutOrDelete(IModelCacheHelper modelCacheHelper, String memberNumber) {
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.AuditTrail.getNumber());
        Member member = dimension.getMember(memberNumber);
        String use = member.getAuditTrailUse();
        // A member whose audit-trail use is not report-edit can always be cut or deleted.
        if (!AuditTrailUseEnum.REPORT_EDIT.getCode().equals(use)) {
            return true;
        }
        // The count covers every child of the parent, the member itself included.
        Member parentMember = dimension.getMember(member.getParentNumber());
        List<Member> children = parentMember.getChildren();
        int reportEditCount = 0;
        int decomposeCount = 0;
        for (Member obj : children) {
            if (AuditTrailUseEnum.REPORT_EDIT.getCode().equals(obj.getAuditTrailUse())) {
                reportEditCount++;
            } else if (AuditTrailUseEnum.DECOMPOSE.getCode().equals(obj.getAuditTrailUse())) {
                decomposeCount++;
            }
        }
        // Removal is refused only when this member is the sole report-edit child and at least one
        // decompose sibling exists. Children [this (report-edit), decompose] give false, while
        // [this, another report-edit, decompose] give true.
        if (decomposeCount > 0 && reportEditCount == 1) {
            return false;
        }
        return true;
    }
}
