package kd.epm.eb.business.combinoffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AccountMember;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.AccountDirectionEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.VarhandleEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.metadata.OlapData;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

public class OffsetHelper {
	
	/**
	 * 查询指定模型、集团会计主体合并级次规则下 辅助核算维度
	 */
	public static List getAssistDims(Long modelId,Long busModelId){
		// Returns null when either id is empty, no level-2 catalog exists, or its assistdim is
		// null.
		if(IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(busModelId)) return null;
		List<QFilter> qFilters = new ArrayList<>(16);
		qFilters.add(new QFilter("model","=",modelId));
		qFilters.add(new QFilter("busmodel","=",busModelId));
		qFilters.add(new QFilter("level","=",2));
		DynamicObject offsetRuleCatalog = BusinessDataServiceHelper.loadSingle(
				"eb_offsetrulecatalog",
				"id,parent,number,longnumber,level,ispreset,assistdim",
				qFilters.toArray(new QFilter[qFilters.size()])
		);
		String assistdim = offsetRuleCatalog== null ? null : offsetRuleCatalog.getString("assistdim");
		if(assistdim != null){
			List<String> assistdims = new ArrayList<>(16);
			// Entries are split on commas, with blanks and repeats dropped and order kept:
			// "a,,b,a" gives [a, b].
			String[] assistdimSplit = assistdim.split(",");
			for(String d : assistdimSplit){
				if(StringUtils.isNotEmpty(d) && !assistdims.contains(d)) assistdims.add(d);
			}
			return assistdims;
		}
		return null;
	}
	
	public static void accomplishMembers(BgData bgdata, List<Dimension> dimensions){
		if(bgdata == null || dimensions == null || dimensions.isEmpty()) return;
		Map<String, String> memberMap = bgdata.getMemberMap();
		// Completion runs only when the counts differ; a map with as many entries as dimensions is
		// taken as complete. Each gap gets the short number plus "None", so short number "IC"
		// gives "ICNone".
		if(dimensions != null && memberMap != null && dimensions.size() != memberMap.size()){
			for(Dimension dimension : dimensions){
				if(memberMap.get(dimension.getNumber()) == null){
					bgdata.setMember(dimension.getNumber(), dimension.getShortNumber()+"None");
				}
			}
		}
	}
	
	public static void accomplishMembers(BgData bgdata, Set<String> dimensions, IModelCacheHelper modelCacheHelper){
		if(bgdata == null || dimensions == null || dimensions.isEmpty()) return;
		Map<String, String> memberMap = bgdata.getMemberMap();
		if(dimensions != null && memberMap != null && dimensions.size() != memberMap.size()){
			if(modelCacheHelper == null){
				modelCacheHelper = ModelCacheContext.getOrCreate(bgdata.getModelId());
			}
			for(String dimension : dimensions){
				if(memberMap.get(dimension) == null){
					// Every dimension number passed in must exist in the model cache.
					bgdata.setMember(dimension, modelCacheHelper.getDimension(dimension).getShortNumber()+"None");
				}
			}
		}
	}
	
	public static List<BgData> getBgDataFromOffsetEntries(Collection<OffsetEntry> offsetEntries, IModelCacheHelper modelCacheHelper){
		List<BgData> bgdatas = new ArrayList<>(16);
		if(offsetEntries != null){
			for(OffsetEntry offsetEntry : offsetEntries){
				if(offsetEntry==null || offsetEntry.getDetails()==null ||
						offsetEntry.getDetails().isEmpty()) continue;
				// The cache is taken from the first usable entry's model and reused for all later
				// entries.
				if( modelCacheHelper== null){
					modelCacheHelper = ModelCacheContext.getOrCreate(offsetEntry.getModelid());
				}
				
				// Members are resolved inside the view that the business model assigns to each
				// dimension.
				Map<String, Long> dimViews = modelCacheHelper.getViewsByBusModel(offsetEntry.getBusmodelid());
				
				Map<String, String> fieldMap = offsetEntry.getFieldMap();
				
				String versionNumber = modelCacheHelper.getMember(SysDimensionEnum.Version.getNumber(),
						offsetEntry.getVersionid()).getNumber(); 
				String dataTypeNumber = modelCacheHelper.getMember(SysDimensionEnum.DataType.getNumber(),
						offsetEntry.getDatatypeid()).getNumber(); 
				String periodNumber = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
						offsetEntry.getPeriodid()).getNumber(); 
				String auditTrailNumber = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(),
						offsetEntry.getAudittrailid()).getNumber(); 
				String currencyNumber = modelCacheHelper.getMember(SysDimensionEnum.Currency.getNumber(),
						offsetEntry.getCurrencyid()).getNumber(); 
				// $metric 可能为空
				String metricNumber;
				String metricQtyNumber;
				
				metricNumber = IDUtils.isNull(offsetEntry.getMetricid())? null:
					modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),offsetEntry.getMetricid()).getNumber();
				
				metricQtyNumber = IDUtils.isNull(offsetEntry.getMetricqtyid())? null:
					modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),offsetEntry.getMetricqtyid()).getNumber();
				
				String changeTypeNumber = modelCacheHelper.getMember(SysDimensionEnum.ChangeType.getNumber(),
						offsetEntry.getChangetypeid()).getNumber();
				String entityNumber = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
						dimViews.get(SysDimensionEnum.Entity.getNumber()),offsetEntry.getOffsetorgid()).getNumber();//分录上的offsetorgid是主体成员id
				String internalCompanyNumber = "ICNone";// 目前分录上没有接收内部单位成员
				
				String dim1Number = null;
				String dim2Number = null;
				String dim3Number = null;
				String dim4Number = null;
				String dim5Number = null;
				String dim6Number = null;
				if(fieldMap != null){
					// A custom dimension is set only when the entry holds a member id and fieldMap
					// maps that slot to a dimension number.
					if(offsetEntry.getSelfdim1id() != null && fieldMap.get("dim1")!=null){
						dim1Number = modelCacheHelper.getMember(fieldMap.get("dim1"), dimViews.get(fieldMap.get("dim1")),
								offsetEntry.getSelfdim1id()).getNumber();
					}
					if(offsetEntry.getSelfdim2id() != null && fieldMap.get("dim2")!=null){
						dim2Number = modelCacheHelper.getMember(fieldMap.get("dim2"), dimViews.get(fieldMap.get("dim2")),
								offsetEntry.getSelfdim2id()).getNumber();
					}
					if(offsetEntry.getSelfdim3id() != null && fieldMap.get("dim3")!=null){
						dim3Number = modelCacheHelper.getMember(fieldMap.get("dim3"), dimViews.get(fieldMap.get("dim3")),
								offsetEntry.getSelfdim3id()).getNumber();
					}
					if(offsetEntry.getSelfdim4id() != null && fieldMap.get("dim4")!=null){
						dim4Number = modelCacheHelper.getMember(fieldMap.get("dim4"), dimViews.get(fieldMap.get("dim4")),
								offsetEntry.getSelfdim4id()).getNumber();
					}
					if(offsetEntry.getSelfdim5id() != null && fieldMap.get("dim5")!=null){
						dim5Number = modelCacheHelper.getMember(fieldMap.get("dim5"), dimViews.get(fieldMap.get("dim5")),
								offsetEntry.getSelfdim5id()).getNumber();
					}
					if(offsetEntry.getSelfdim6id() != null  && fieldMap.get("dim6")!=null){
						dim6Number = modelCacheHelper.getMember(fieldMap.get("dim6"), dimViews.get(fieldMap.get("dim6")),
								offsetEntry.getSelfdim6id()).getNumber();
					}
				}
				
				// Each detail line becomes its own row; the header members above are shared across
				// the whole entry.
				for(OffsetEntry.Detail e : offsetEntry.getDetails()){
					BgData bgData = new BgData(offsetEntry.getModelid());
					bgData.setMember(SysDimensionEnum.Version.getNumber(), versionNumber);
					bgData.setMember(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
					bgData.setMember(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
					bgData.setMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrailNumber);
					bgData.setMember(SysDimensionEnum.Currency.getNumber(), currencyNumber);
					bgData.setMember(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
					if (dim1Number != null) {
						bgData.setMember(fieldMap.get("dim1"), dim1Number);//分录的freeDimn_id是成员的存储
					}
					if (dim2Number != null) {
						bgData.setMember(fieldMap.get("dim2"), dim2Number);//分录的freeDimn_id是成员的存储
					}
					if (dim3Number != null) {
						bgData.setMember(fieldMap.get("dim3"), dim3Number);//分录的freeDimn_id是成员的存储
					}
					if (dim4Number != null) {
						bgData.setMember(fieldMap.get("dim4"), dim4Number);//分录的freeDimn_id是成员的存储
					}
					if (dim5Number != null) {
						bgData.setMember(fieldMap.get("dim5"), dim5Number);//分录的freeDimn_id是成员的存储
					}
					if (dim6Number != null) {
						bgData.setMember(fieldMap.get("dim6"), dim6Number);//分录的freeDimn_id是成员的存储
					}
					bgData.setMember(SysDimensionEnum.Entity.getNumber(), entityNumber);
					bgData.setMember(SysDimensionEnum.InternalCompany.getNumber(), internalCompanyNumber);
					// 根据分录信息得到按设定调整回去 逆转分录的 贷方金额 产生明细
					Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),e.getAccountid());
					// Details whose account is not found in the cache produce no row.
					if(accountMember!=null){
						bgData.setMember(SysDimensionEnum.Account.getNumber(), accountMember.getNumber());
						bgData.setDatasetId(accountMember.getDatasetId());
						//外币币别、内部单位等 取none
						accomplishMembers(bgData, modelCacheHelper.getDimensionList(accountMember.getDatasetId()).stream()
								.map(dim-> Dimension.loadFormCache(dim)).collect(Collectors.toList()));
						if(metricNumber != null && metricQtyNumber != null){
							bgData.setMember(SysDimensionEnum.Metric.getNumber(), metricNumber);
							// 逆转分录  金额取反
							bgData.setValue(e.getAmount()!=null ? e.getAmount().negate() : null);
							// The amount row is added only when the amount is non-zero. A zero
							// amount with a non-zero quantity still yields the quantity row.
							if(e.getAmount() != null && e.getAmount().signum() != 0){
				    			bgdatas.add(bgData);
				    		}
							if(e.getAmountqty() != null && e.getAmountqty().signum() != 0){
								// The copy is taken after the amount metric and value are set,
								// then both are overwritten. Amount 100 and quantity 2 give -100
								// under the amount metric and -2 under the quantity metric.
								BgData bgDataQty =  bgData.clone();
								bgDataQty.setMember(SysDimensionEnum.Metric.getNumber(), metricQtyNumber);
								// 逆转分录  数量取反
								bgDataQty.setValue(e.getAmountqty()!=null ? e.getAmountqty().negate() : null);
				    			bgdatas.add(bgDataQty);
				    		}
						}else if(metricNumber != null){
							bgData.setMember(SysDimensionEnum.Metric.getNumber(), metricNumber);
							// 逆转分录  金额取反
							bgData.setValue(
									e.getAmount()!=null? e.getAmount().negate() : null);
							bgdatas.add(bgData);
						}else if(metricQtyNumber != null){
							bgData.setMember(SysDimensionEnum.Metric.getNumber(), metricQtyNumber);
							// 逆转分录  数量取反
							bgData.setValue(
									e.getAmountqty()!=null? e.getAmountqty().negate() : null);
							bgdatas.add(bgData);
						}
					}
				}
			}
		}
		return bgdatas;
	}
	
	public static List<BgData> getBgDataFromOffsetEntryObjects(Collection<DynamicObject> offsetEntryObjects, IModelCacheHelper modelCacheHelper) {
		// Empty input returns null here, while the OffsetEntry variant returns an empty list.
		if(offsetEntryObjects == null || offsetEntryObjects.isEmpty()) return null;
		List<BgData> bgdatas = new ArrayList<>(16);
		Map<Long, Set<String>> dataSetDims = new HashMap<>(16);
		
		for( DynamicObject offset : offsetEntryObjects){
			Long modelid =offset.getLong("model.id");
		
			String versionNumber = offset.getString("version.number"); 
			String dataTypeNumber = offset.getString("datatype.number");
			String periodNumber = offset.getString("period.number"); 
			String auditTrailNumber = offset.getString("audittrail.number");
			String currencyNumber = offset.getString("currency.number"); 
			String changeTypeNumber = offset.getString("changetype.number"); 

			String entityNumber = offset.getString("offsetorg.number");//分录上的offsetorg_id是主体成员id
			String internalCompanyNumber = "ICNone";// 目前分录上没有接收内部单位成员
			
			DynamicObjectCollection details = offset.getDynamicObjectCollection("entryentity");
			
			details.forEach(e->{
				BgData bgData = new BgData(modelid);
				bgData.setMember(SysDimensionEnum.Version.getNumber(), versionNumber);
				bgData.setMember(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
				bgData.setMember(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
				bgData.setMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrailNumber);
				bgData.setMember(SysDimensionEnum.Currency.getNumber(), currencyNumber);
				bgData.setMember(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
				bgData.setMember(SysDimensionEnum.Entity.getNumber(), entityNumber);
				bgData.setMember(SysDimensionEnum.InternalCompany.getNumber(), internalCompanyNumber);
				bgData.setMember(SysDimensionEnum.Account.getNumber(), e.getString("account.number"));
				bgData.setDatasetId(e.getLong("account.dataset.id"));
			
				// The dimension numbers are computed once per dataset and reused across all
				// entries. When no cache is given, the current entry's model is used.
				Set<String> dimNumbers = dataSetDims.computeIfAbsent(bgData.getDatasetId(), 
						f-> (modelCacheHelper == null ? ModelCacheContext.getOrCreate(modelid) : modelCacheHelper)
								.getDimensionList(bgData.getDatasetId()).stream()
						.map(BaseCache::getNumber).collect(Collectors.toSet()));
				// A custom dimension is written only if the account's dataset contains it; the
				// other dimensions are left for later completion.
				if(offset.getString("selfdim1") != null
						&& dimNumbers != null && dimNumbers.contains(offset.getString("selfdim1.dimension.number"))){
					bgData.setMember(offset.getString("selfdim1.dimension.number"), offset.getString("selfdim1.number"));
				}
				if(offset.getString("selfdim2") != null
						&& dimNumbers != null && dimNumbers.contains(offset.getString("selfdim2.dimension.number"))){
					bgData.setMember(offset.getString("selfdim2.dimension.number"), offset.getString("selfdim2.number"));
				}
				if(offset.getString("selfdim3") != null
						&& dimNumbers != null && dimNumbers.contains(offset.getString("selfdim3.dimension.number"))){
					bgData.setMember(offset.getString("selfdim3.dimension.number"), offset.getString("selfdim3.number"));
				}
				if(offset.getString("selfdim4") != null
						&& dimNumbers != null && dimNumbers.contains(offset.getString("selfdim4.dimension.number"))){
					bgData.setMember(offset.getString("selfdim4.dimension.number"), offset.getString("selfdim4.number"));
				}
				if(offset.getString("selfdim5") != null
						&& dimNumbers != null && dimNumbers.contains(offset.getString("selfdim5.dimension.number"))){
					bgData.setMember(offset.getString("selfdim5.dimension.number"), offset.getString("selfdim5.number"));
				}
				if(offset.getString("selfdim6") != null
						&& dimNumbers != null && dimNumbers.contains(offset.getString("selfdim6.dimension.number"))){
					bgData.setMember(offset.getString("selfdim6.dimension.number"), offset.getString("selfdim6.number"));
				}
				// 根据分录信息得到按设定调整回去 逆转分录的 贷方金额 产生明细
				if(StringUtils.isNotEmpty(offset.getString("metric.number")) && 
						StringUtils.isNotEmpty(offset.getString("metricqty.number")) ){
					// This branch filters only on null, so a zero amount or quantity still
					// produces a row with value zero.
					if(e.getBigDecimal("amount")!=null){
						bgData.setMember(SysDimensionEnum.Metric.getNumber(), offset.getString("metric.number"));
						bgData.setValue(e.getBigDecimal("amount").negate());
						bgdatas.add(bgData);
					}
					if(e.getBigDecimal("amountqty")!=null){
						BgData bgDataQty =  bgData.clone();
						bgDataQty.setMember(SysDimensionEnum.Metric.getNumber(), offset.getString("metricqty.number"));
						bgDataQty.setValue(e.getBigDecimal("amountqty").negate());
		    			bgdatas.add(bgDataQty);
		    		}
				}else{
					if(StringUtils.isNotEmpty(offset.getString("metric.number")) && e.getBigDecimal("amount")!=null){
						bgData.setMember(SysDimensionEnum.Metric.getNumber(), offset.getString("metric.number"));
						bgData.setValue(e.getBigDecimal("amount").negate());
		    			bgdatas.add(bgData);
					}
					// In this branch at most one metric number is non-empty, so only one of these
					// two blocks can run and the same row object can be reused.
					if( StringUtils.isNotEmpty(offset.getString("metricqty.number")) && e.getBigDecimal("amountqty")!=null){
						bgData.setMember(SysDimensionEnum.Metric.getNumber(), offset.getString("metricqty.number"));
						bgData.setValue(e.getBigDecimal("amountqty").negate());
		    			bgdatas.add(bgData);
					}
				}
			});
		}
		return bgdatas;
	}
	
	/**
	 * 补齐成员，在相应数据集中的维度不足的成员补齐为none
	 * @param bgdatas
	 */
	public static List<BgData> accomplishMembers( List<BgData> bgdatas, IModelCacheHelper modelCacheHelper){
		// The cache defaults to the model of the first row.
		if( bgdatas == null || bgdatas.isEmpty()) return bgdatas;
		if( modelCacheHelper== null){
			modelCacheHelper = ModelCacheContext.getOrCreate(bgdatas.get(0).getModelId());
		}
		
		// Collectors.groupingBy rejects a null key, so every row here needs a non-null dataset id.
		// All rows are assumed to share the model of the first row.
		Map<Long,  List<BgData>> datasetDatas = bgdatas.parallelStream().collect(Collectors.groupingBy(bgData->bgData.getDatasetId()));
		Long datasetId = null;
		// 按数据集补齐缺失维度的成员
		for(Entry<Long,  List<BgData>> entry:datasetDatas.entrySet()){
			datasetId = entry.getKey();
			List<kd.epm.eb.common.cache.impl.Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId) ;
			int dimSize = dimensions.size();
			for(BgData bgData:entry.getValue()){
				// Only rows with fewer members than the dataset has dimensions are touched;
				// computeIfAbsent keeps members already set.
				if(bgData.getMemberMap().size()<dimSize){
					for(kd.epm.eb.common.cache.impl.Dimension dim:dimensions){
						bgData.getMemberMap().computeIfAbsent(dim.getNumber(), f->dim.getNoneNumber());
					}
				}
			}
		}
		return bgdatas;
	}
	
	/**
	 * 合并值，相同维值的行合并
	 * @param bgdatas
	 * @return
	 */
	public static List<BgData> mergeBgdatas( List<BgData> bgdatas, IModelCacheHelper modelCacheHelper){
		if( bgdatas == null || bgdatas.isEmpty()) return bgdatas;
		if( modelCacheHelper== null){
			modelCacheHelper = ModelCacheContext.getOrCreate(bgdatas.get(0).getModelId());
		}
		List<BgData> mergeBgdatas = new ArrayList<>(16);
		BigDecimal sumVal;
		// This fills missing dimensions in the caller's rows in place before keys are built.
		accomplishMembers( bgdatas, modelCacheHelper);
		Map<Long,  List<BgData>> datasetDatas = bgdatas.parallelStream().collect(Collectors.groupingBy(bgData->bgData.getDatasetId()));
		Long datasetId = null;
		// 进行数据分组，合并相同维值下的金额值并合并。
		for(Entry<Long,  List<BgData>> entry:datasetDatas.entrySet()){
			datasetId = entry.getKey();// 代入 dimension key
			String[] dimsInOrder = modelCacheHelper.getDimensionNums(datasetId);
			Map<String, List<BgData>> grouppedDatas = entry.getValue().parallelStream().collect(Collectors.groupingBy(e->{
				StringBuilder sb = new StringBuilder(String.valueOf(e.getDatasetId()));
				for(String dimNumber : dimsInOrder){
					sb.append("#").append(e.getMemberMap().get(dimNumber));
				}
				return sb.toString();
			}));
			// 按顺序取维值，将相同维值的合并
			for(Entry<String, List<BgData>> groupData : grouppedDatas.entrySet()){
				if(groupData.getValue().size()>1){
					// The clone supplies the members; only its value is replaced by the sum.
					BgData merged = groupData.getValue().get(0).clone();
					sumVal = null;
					for(BgData bgData : groupData.getValue()){
						// Null values are skipped. Values 5, null and -3 give 2, and a group whose
						// values are all null keeps a null value.
						if(bgData.getValue()!=null){
							if(sumVal == null){
								sumVal = bgData.getValue();
							}
							else{
								sumVal = sumVal.add(bgData.getValue());
							}
						}
					}
					merged.setValue(sumVal);
					mergeBgdatas.add(merged);
				}else{
					// A single-row group keeps the original object rather than a copy.
					mergeBgdatas.add(groupData.getValue().get(0));
				}
			}
		}
		return mergeBgdatas;
	}
	
	/**
	 * 权限管控 校验bgdatas的权限 记录无权限行 
	 * @param bgdatas
	 * @return
	 */
	public static Map<String, Set<String>> validatePermission(List<BgData> bgdatas, 
			DataPermTypeEnum dataPermType, IModelCacheHelper modelCacheHelper){
		Map<String, Set<String>> noPermMemberMap = new HashMap<>(16);
		if(bgdatas == null || bgdatas.isEmpty()) return noPermMemberMap;
		Long modelId = bgdatas.get(0).getModelId();
		
		if( modelCacheHelper==null){
			modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		}
		// The business model comes from the first row's dataset and is used for every dimension
		// checked.
		Long busModelId =  modelCacheHelper.getBusModelByDataSet(bgdatas.get(0).getDatasetId());
		Map<String, Set<String>> memberMap = new HashMap<>(16);
		for(BgData bgData : bgdatas){
			if(bgData != null){
				// This collects, per dimension, every member number used by any row.
				mergeMap(bgData.getMemberMap(), memberMap);
			}
		}
		// 按维度校验权限
		for(Entry<String, Set<String>> entry : memberMap.entrySet()){
			String dimNumber = entry.getKey();
			Set<String> memNumbers = entry.getValue();
			Set<String> noPermMems = DimMembPermHelper.getPermMembNumbers(dimNumber, 
					modelId, busModelId, dataPermType, false);
			if(noPermMems != null && noPermMems.size() > 0){
				// Only the members both used by the rows and returned by the lookup are kept. A
				// dimension is recorded only when this overlap is non-empty.
				memNumbers.retainAll(noPermMems);
				if(!memNumbers.isEmpty()){ // 有无权限成员
					noPermMemberMap.put(dimNumber, memNumbers);
				}
			}
		}
		return noPermMemberMap;
	}
	
	/**
	 * 合并map到set的map下
	 * @param source
	 * @param target
	 */
	public static void mergeMap(Map<String, String> source, Map<String, Set<String>> target){
		if(target == null || source == null) return ;
		Set<String> values;
		for(Entry<String, String> entry : source.entrySet()){
			values = target.get(entry.getKey());
			if(values == null){
				values = new HashSet<>(16);
				target.put(entry.getKey(), values);
			}
			values.add(entry.getValue());
		}
	}

	/**
	 * 保存bgdata数据到olap上
	 * @param bgdatas
	 */
	public static void saveBgdataToOlap(List<BgData> bgdatas, IModelCacheHelper modelCacheHelper){
		if(bgdatas != null && bgdatas.size() > 0){
			Map<Long,  List<BgData>> datasetDatas = bgdatas.parallelStream()
					.collect(Collectors.groupingBy(bgData->bgData.getDatasetId()));
			Map<Long,  List<IKDCell>> datasetCells = new HashMap<>(16);
			Map<Long, String[]> datasetDimensions = new HashMap<>(16);// 代入 dimension key
			String[] dimensions;
			Long modelId = bgdatas.get(0).getModelId();
			Long datasetId=null;
			if( modelCacheHelper==null){
				modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			}
			for(Entry<Long,  List<BgData>> entry:datasetDatas.entrySet()){
				if((datasetId = entry.getKey())!= null){
					// 每个数据集的维度一致
					dimensions = datasetDimensions.get(datasetId);
					if(dimensions == null){
						dimensions = modelCacheHelper.getDimensionNums(datasetId);
						datasetDimensions.put(datasetId, dimensions);
					}
					List<IKDCell> cells = datasetCells.computeIfAbsent(datasetId, v->new ArrayList<>(16));
					if(entry.getValue()!= null){
						for(BgData bgData : entry.getValue()){
							if(bgData !=null){
								cells.add(KDCell.of(bgData, bgData.getValue(),
										dimensions ));
							}
						}
					}
				}
			}
			if(!datasetCells.isEmpty()){
				Long userId = UserUtils.getUserId();
				// 分数据集保存
				for(Entry<Long,  List<IKDCell>> entry : datasetCells.entrySet()){
					datasetId = entry.getKey();
					Long busModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
					Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap =
							modelCacheHelper.getDimensionMap(entry.getKey());
					IOlapData olapData = OlapData.of(userId, busModelId, datasetId,
							datasetDimensions.get(datasetId), dimensionMap,
							entry.getValue());
					// The audit context is set before each save call, so every per-dataset write
					// is tagged as an offset execution.
					OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.OffsetExecute));
					// One save call is made per dataset.
					DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "save",
							new Object[]{KDOlapRequestUtils.of(modelId, olapData)});
				}
			}
		} 
	}
	
	/**
	 * 合并相同维度的值 并写入olap
	 * @param bgdatas
	 * @param modelCacheHelper
	 */
	public static void mergeBgdatasAndSaveToOlap(List<BgData> bgdatas,  IModelCacheHelper modelCacheHelper){
		// Merging first means each dimension combination is written as a single summed cell.
		saveBgdataToOlap(mergeBgdatas(bgdatas,modelCacheHelper),modelCacheHelper);
	} 
	
	/**
	 * 测试信息
	 * @param bgdatas
	 * @return
	 */
	public static List<String> getInfo(List<BgData> bgdatas){
		if(bgdatas != null && bgdatas.size()>0){
			// Although the stream is parallel, toList keeps the input order.
			return bgdatas.parallelStream().map(d-> d==null? "null" 
					: (d.getMemberMap()+(d.getValue() == null? "null" :d.getValue().toPlainString()))).collect(Collectors.toList());
		}
		return null;
	}
	
	/**
	 * 校验规则是否有效
	 */
	public static boolean validateRule(OffsetRule offsetRule) {
		if(offsetRule != null ){
			List<AccountMember> senderAccounts = offsetRule.getSenderAccounts();
			List<AccountMember> recvAccounts = offsetRule.getRecvAccounts();
			if(senderAccounts == null || recvAccounts == null){
				return false; //"源科目或目标科目为空"
			}
			// The two directions must add up to debit plus credit. With distinct indices, a pair
			// of debits or a pair of credits fails this check.
			int sumDC = AccountDirectionEnum.DEBIT.getIndex()+AccountDirectionEnum.CREDIT.getIndex();
			if(VarhandleEnum.USEBIG == offsetRule.getVarhandle() || VarhandleEnum.USESMALL==offsetRule.getVarhandle()){
				if(senderAccounts.size() != 1 || recvAccounts.size() != 1||
						senderAccounts.get(0)==null || recvAccounts.get(0)==null)
					return false; // "类型（使用大科目或使用小科目类型），源科目不是单选项"
				if(senderAccounts.get(0).getDirection()+recvAccounts.get(0).getDirection() != sumDC)
					return false; // "处理类型（使用大科目或使用小科目），源科目和目标科目方向不正确
			}else if(VarhandleEnum.SPECIFYACCOUNT == offsetRule.getVarhandle()){
				int senderVarHandle = -1;
				// All sender accounts must share one direction, and all receiver accounts another.
				List<Integer> senderDirection = senderAccounts.stream().map(AccountMember::getDirection).distinct().collect(Collectors.toList());
				List<Integer> recvDirection = recvAccounts.stream().map(AccountMember::getDirection).distinct().collect(Collectors.toList());
				if(senderDirection.size() != 1 || recvDirection.size() != 1) return false;
				// 源科目方向 + 目标科目方向 == 借方 + 贷方
				if(senderDirection.get(0)+recvDirection.get(0) != sumDC)
					return false; // "处理类型（指定科目），源科目和目标科目方向不正确
			}else{
				// An unknown handling type throws instead of returning false. A null rule falls
				// through and counts as valid.
				throw new KDBizException("Invalid Varhandle "
						+ offsetRule.getVarhandle() +" in OffsetRule "+ offsetRule.getNumber());
			}
		}
		return true;
	}
}
