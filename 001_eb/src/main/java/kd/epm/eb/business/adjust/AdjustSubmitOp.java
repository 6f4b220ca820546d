/*
 * Submits a batch of budget adjustment or transfer bills that must all belong to one model. verify
 * first rejects mixed models, and bills whose status is neither saved nor submitted; the status is
 * read from the database, or from the bill itself when no stored status is found. Then occupation
 * is recorded only when the model has reduce-bill control on for the bill type and no detail row
 * of the batch yet holds a negative submit value. It goes through OLAP for EB models and through
 * submitByBgm otherwise, and submit values are written into the in-memory detail entries. The
 * model and bill type are taken from the first bill.
 */
package kd.epm.eb.business.adjust;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

/**
 * 预算调整和调剂单提交
 */
public class AdjustSubmitOp extends AbstractAdjust {

	private static final Log log = LogFactory.getLog(AdjustSubmitOp.class);
	
	public static AdjustSubmitOp get()
	{
		return new AdjustSubmitOp();
	}
	
	/**
	 * 提交
	 * @param bills
	 */
	public void submit(DynamicObject[] bills)
	{
		// A null or empty batch does nothing; the steps below read bills[0], so this guard keeps
		// them from failing.
		if(bills == null || bills.length == 0)
		{
			return;
		}
		
		// 验证
		verify(bills, true);
		
		// The first bill's model stands for the whole batch, since verify has already thrown if
		// any bill names another model.
		Long modelId = bills[0].getDynamicObject("model").getLong("id");
		IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
		
		// 预算调整单还是调剂单，未指定时按调整单处理
		String formType = bills[0].getString("billtype");
		// Only the first bill's type is read, and it selects which control setting
		// isOpenReduceBill checks.
		if(formType == null)
		{
			formType = EbAdjBillTypeEnum.adjust.getNumber();
		}
		
		List<Object> billIds = Lists.newArrayListWithCapacity(bills.length);
		for(DynamicObject adjust : bills)
		{
			billIds.add(Long.valueOf(adjust.getLong("id")));
		}
		
		
		
		// 是否开启了调减单控制并且尚未有提交数
		if(ControlParamsSettingUtil.isOpenReduceBill(modelId, formType) && !hasSubmitData(billIds))
		{
			// This branch runs only when hasSubmitData finds no negative submit value among the
			// bills, so a batch that already carries one skips occupation and keeps its values.
			if(cacheHelper.getModelobj().isModelByEB())
			{
				for(DynamicObject bill : bills)
				{
					AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(bill, false);
					IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
					// Each bill is converted and passed with true, where AdjustUnSubmitOp passes
					// false for the same call.
					adjustBillService.saveOccupyData2Olap(adjustBill, true);
				}
				
				// 设置非0（负数）提交数
				for(DynamicObject adjust : bills)
				{
					DynamicObjectCollection entries = adjust.getDynamicObjectCollection("adjdetailentity");
					
					if(entries == null)
					{
						continue;
					}
					
					for(DynamicObject entry : entries)
					{
						BigDecimal adjustValue = entry.getBigDecimal("adjustdata");
						// Only decreases become submit values: an adjustdata of -500 sets
						// submitvalue to -500, while +300 or null leaves the entry as it was. The
						// values are set on the in-memory entries only and are not saved here.
						if(adjustValue != null
								&& adjustValue.compareTo(BigDecimal.ZERO) < 0)
						{
							entry.set("submitvalue", adjustValue);
						}
					}
				}
			}
			else 
			{
				// Non-EB models go through submitByBgm with true, after which every entry's
				// adjustdata is copied to submitvalue, positive or negative.
				submitByBgm(bills, true);
				
				// 设置提交数
				for(DynamicObject adjust : bills)
				{
					DynamicObjectCollection entries = adjust.getDynamicObjectCollection("adjdetailentity");
					
					if(entries == null)
					{
						continue;
					}
					
					for(DynamicObject entry : entries)
					{
						BigDecimal adjustValue = entry.getBigDecimal("adjustdata");
						entry.set("submitvalue", adjustValue);
					}
				}
			}
		}
		
	}

	@Override
	protected void verify(DynamicObject[] adjusts, boolean isSubmit) 
	{
		// The base checks run first, then the model and status rules below.
		super.verify(adjusts, isSubmit);
		
		if(adjusts == null || adjusts.length == 0)
		{
			return;
		}
		
		// 验证体系是否统一
		Long modelId = null;
		Set<String> status = new HashSet<>();
		status.add(AdjustBillStateEnum.SAVE.getShortNumber());
		status.add(AdjustBillStateEnum.SUBMIT.getShortNumber());
		
		// 查询数据库表中的单据状态
		List<Object> billIds = Lists.newArrayListWithCapacity(adjusts.length);
		for(DynamicObject adjust : adjusts)
		{
			billIds.add(Long.valueOf(adjust.getLong("id")));
		}
		
		// The first bill's entity name is used to look up the stored status of every bill in the
		// batch.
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
			
			
			// The stored status wins, and a bill with no stored status falls back to its in-memory
			// billstatus.
			String billStatus = billStatusMap.get(adjust.getLong("id"));
			if(billStatus == null)
			{
				billStatus = adjust.getString("billstatus");
			}
			
			// Only saved or submitted bills pass; any other status aborts the whole batch before
			// anything is written.
			if(!status.contains(billStatus))
			{
				throw new KDBizException(ResManager.loadKDString("调整、调剂单不是保存或者提交状态，不能提交", "Adjust_Submit_2", "epm-eb-business"));
			}
		}
		
		
	}
	
	/**
	 * 明细中是否已有提交数（提交值小于0），单据Id为空时视为已有
	 * @param billIds
	 * @return
	 */
	private boolean hasSubmitData(List<Object> billIds)
	{
		// An empty id list counts as already having submit data, which makes submit skip
		// occupation.
		if(billIds == null || billIds.isEmpty())
		{
			return true;
		}
		SqlBuilder sql = new SqlBuilder();
		// Looks for any detail row of these bills with a negative submit value; top 1 stops at the
		// first match.
		sql.append("select top 1 fid from t_eb_adjdetail where ");
		sql.appendIn("fid", billIds);
		sql.append(" and fsubmitvalue < 0");
		
		// try-with-resources closes the data set on every path, and a null or empty result means
		// no such row exists.
		try(DataSet ds = DB.queryDataSet("query submit value", BgBaseConstant.epm, sql))
		{
			if(ds == null || !ds.hasNext())
			{
				return false;
			}
		}
		
		return true;
	}

}
