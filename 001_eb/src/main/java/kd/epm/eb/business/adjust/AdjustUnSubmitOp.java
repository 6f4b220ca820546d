/*
 * Reverses the submission of budget adjustment or transfer bills. verify requires every bill to
 * share one model and one bill type, and to have a stored status of submitted or auditing, so a
 * bill with no stored status is rejected. budgetOccupation then releases occupation, via OLAP for
 * EB models or via submitByBgm with false otherwise. It also resets every detail row's submit
 * value to 0 in the database, after which unSubmit saves the bills. Unlike submit, this path does
 * not depend on the reduce-bill control setting.
 */
package kd.epm.eb.business.adjust;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;

/**
 * 预算调整和调剂单提交撤销
 */
public class AdjustUnSubmitOp extends AbstractAdjust {

	private static final Log log = LogFactory.getLog(AdjustUnSubmitOp.class);
	
	public static AdjustUnSubmitOp get()
	{
		return new AdjustUnSubmitOp();
	}
	
	/**
	 * 撤销提交
	 * @param adjusts
	 */
	public void unSubmit(DynamicObject[] adjusts) 
	{
		// A null or empty batch returns early, since the later steps read adjusts[0].
		if(adjusts == null || adjusts.length == 0)
		{
			return;
		}
		
		verify(adjusts, false);
		
		// The first bill's model serves the whole batch, which verify has checked is uniform.
		Long modelId = adjusts[0].getDynamicObject("model").getLong("id");
		IModelCacheHelper modelCacheHelper = getModelCacheHelper(modelId);
		
		List<Object> billIds = Lists.newArrayListWithCapacity(adjusts.length);
		for(DynamicObject adjust : adjusts)
		{
			billIds.add(Long.valueOf(adjust.getLong("id")));
		}
		
		// Occupation is released and submit values are cleared before the bills are saved.
		budgetOccupation(billIds, adjusts, modelCacheHelper);
		
		// 保存单据
		SaveServiceHelper.save(adjusts);
	}

	@Override
	protected void verify(DynamicObject[] adjusts, boolean isSubmit) 
	{
		super.verify(adjusts, isSubmit);
		
		if(adjusts == null || adjusts.length == 0)
		{
			return;
		}
		
		// 验证体系是否统一
		Long modelId = null;
		// formType stays null until a bill with a type is seen. For example, if the first bill's
		// billtype is null, the next bill's type becomes the reference that later bills must match
		// exactly.
		String formType = null;
		Set<String> status = new HashSet<>();
		status.add(AdjustBillStateEnum.SUBMIT.getShortNumber());
		status.add(AdjustBillStateEnum.AUDITING.getShortNumber());
		
		// 查询数据库表中的单据状态
		List<Object> billIds = Lists.newArrayListWithCapacity(adjusts.length);
		for(DynamicObject adjust : adjusts)
		{
			billIds.add(Long.valueOf(adjust.getLong("id")));
		}
		
		String entityNumber = adjusts[0].getDataEntityType().getName();
		Map<Long, String> billStatusMap = queryBillStatus(billIds, entityNumber);
		
		for(DynamicObject adjust : adjusts)
		{
			Long tmpId = adjust.getDynamicObject("model").getLong("id");
			if(modelId == null)
			{
				modelId = tmpId;
			}
			else if(tmpId.compareTo(modelId) != 0)
			{
				throw new KDBizException(ResManager.loadKDString("不允许同时提交不同体系下的预算调整、调剂单。", "Adjust_Submit_0", "epm-eb-business"));
			}
			
			// 不允许调整单、调剂单同时处理
			if(formType == null)
			{
				formType = adjust.getString("billtype");
			}
			else
			{
				String tmp = adjust.getString("billtype");
				if(!formType.equals(tmp))
				{
					throw new KDBizException(ResManager.loadKDString("不允许同时提交预算调整单和调剂单", "Adjust_Submit_6", "epm-eb-business"));
				}
			}
			
			String billStatus = billStatusMap.get(adjust.getLong("id"));
			// Here a missing stored status is an error, not a fallback as on submit, and only
			// submitted or auditing bills can be recalled.
			if(billStatus == null || !status.contains(billStatus))
			{
				throw new KDBizException(ResManager.loadKDString("调整、调剂单不是提交状态，不能撤销", "Adjust_Submit_3", "epm-eb-business"));
			}
		}
	}

	/**
	 * 预算占用控制，撤销占用并清零提交数
	 * @param billIds 调整单Id集合
	 * @param adjusts
	 * @param modelCacheHelper
	 */
	protected void budgetOccupation(List<Object> billIds, DynamicObject[] adjusts, IModelCacheHelper modelCacheHelper)
	{
		// Any missing input makes this a no-op, including the database reset below.
		if(billIds == null || billIds.isEmpty() 
				|| adjusts == null || adjusts.length == 0
				|| modelCacheHelper == null)
		{
			return;
		}
		
		String formType = adjusts[0].getString("billtype");
		if(formType == null)
		{
			formType = EbAdjBillTypeEnum.adjust.getNumber();
		}
		
		// EB模型写入OLAP占用数据，否则按BGM方式处理
		if(modelCacheHelper.getModelobj().isModelByEB())
		{
			// One service instance serves all bills, and each bill is passed with false where
			// AdjustSubmitOp passes true.
			IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
			for(DynamicObject bill : adjusts)
			{
				AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(bill, false);
				adjustBillService.saveOccupyData2Olap(adjustBill, false);
			}
		}
		else 
		{
			submitByBgm(adjusts, false);
		}
		
		// 清零明细提交数
		SqlBuilder sql = new SqlBuilder();
		// Every detail row of the listed bills is reset, whatever its sign, so a row holding -500
		// becomes 0. This lets a later submit's hasSubmitData find no negative value and record
		// occupation again.
		sql.append("update t_eb_adjdetail set fsubmitvalue = 0 where ");
		sql.appendIn("fid", billIds);
		
		// The reset runs in a transaction opened with TX.requiresNew.
		try(TXHandle tx = TX.requiresNew())
		{
			try
			{
				DB.execute(BgBaseConstant.epm, sql);
			}
			catch(Exception ex)
			{
				// On failure the transaction is marked for rollback, the error is logged and its
				// message is rethrown as a business exception, which stops unSubmit before the
				// save.
				tx.markRollback();
				log.error(ex);
				throw new KDBizException(ex.getMessage());
			}
		}
	}
}
