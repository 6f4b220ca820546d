/*
 * Turns source data rows into OLAP cells for the model's dataset and saves them. init loads the
 * dataset's dimensions, dimension views, the data-lock setting and, when the filter switch is on,
 * the entity numbers the user may write. It then optionally deletes earlier data and logs the
 * delete condition. coverToEbData maps each row to one leaf member number per dimension in the
 * model's dimension order, and the subclass's selToKdCell turns those numbers into cells; rows
 * that fail are logged and skipped. saveData writes the cells, routing repeated keys of aggregated
 * metrics to a second, incremental save.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.easupgrade.utils.IntegrationLogHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses must build cells in selToKdCell and may override validateRow, getDimMaps and
 * getNumberByDefaultMap to add row checks, per-row mappings and default number lookups.
 */
abstract class DataInIntegrationHandler extends DataIntegrationHandler {
	
	/**
	 * 增量数据
	 */
	private Set<String> incrSet = new HashSet<>(16);
	
	/**
	 * 系统的所有维度 
	 */
	private List<Dimension> ebDimList;
	
	/**
	 * 维度视图缓存
	 */
	private Map<String, Long> dimViewMap;
	
	/**
	 * 保存时是否校验数据锁
	 */
	private boolean checkDataLock;
	
	/**
	 * 组织的写权限
	 */
	private Set<String> permOrgNumbers;
	
	/**
	 * checkAndDelOldData must run last, because it reads permOrgNumbers, which is only assigned a
	 * few lines above.
	 */
	@Override
	public IntegrationCusContext init(IntegrationContext globalContext) {
		super.init(globalContext);
		
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		// Cleared so that key de-duplication in saveToOlap starts fresh for each run and ignores
		// keys from a previous one.
		incrSet.clear();
		ebDimList = modelCacheHelper.getDimensionList(getDataIntegration().getDatasetid());
		checkDataLock = CommonUtils.integraitonDatalock(getModelId());
		
		dimViewMap = modelCacheHelper.getViewsByDataSet(getDataIntegration().getDatasetid());
		
		// When the switch is off, permOrgNumbers stays null; null disables the entity write check
		// in both the delete and the row mapping.
		if(CommonUtils.integraitonFilterswitch(this.getModelId())) {
			Long bizModelId = modelCacheHelper.getBusModelByDataSet(getDataIntegration().getDatasetid());
			permOrgNumbers = DimMembPermHelper.getPermMembNumbers(SysDimensionEnum.Entity.getNumber(),
					modelCacheHelper.getModelobj().getId(), bizModelId, DimMembPermType.WRITE, true);
		}
		
		this.checkAndDelOldData(globalContext);
		
		return new IntegrationCusContext();
	}
	
	/**
	 * Builds the delete condition in steps. Constant members from the dimension maps are added to
	 * each dimension's set. A member filter then replaces the whole set for its dimension. A
	 * non-empty metric map list replaces the metric set. Finally entities are cut down to the
	 * writable ones. Example: constants Entity {E1,E2} and a filter Entity [E2,E3], with only E3
	 * writable, give Entity {E3}. The result text or failure message is written to the main log's
	 * fdeletedatainfo, and exceptions are not rethrown.
	 */
	protected void checkAndDelOldData(final IntegrationContext globalContext) {
		ExecuteCondition executeCondition = globalContext.getExecuteCondition();
		String delDataInfo = null;
		if (executeCondition.isDelOldData()) {
			try {
				//删除此集成方案的所有数据,可以按下列公共维度删除
				final AbstractDataIntegration dataIntegration = getDataIntegration();
				Set<String> metricMembers = new HashSet<>(16);
				Map<String, Set<String>> memberMap = new HashMap<>(16);
				
				List<IntegrationDimMapGroup> dimMapGroups = dataIntegration.getDimMapGroups();
				for (IntegrationDimMapGroup mapGroup : dimMapGroups) {
					for (DataIntegrationDimMap dataIntegrationDimMap : mapGroup.getMemberMaps()) {
						String dimNumber=dataIntegrationDimMap.getDimtarget();
						String dimmember = dataIntegrationDimMap.getDimmembnum();
						//如果是常量
						if (StringUtils.isNotEmpty(dimmember)) {
							if (StringUtils.equals(SysDimensionEnum.Metric.getNumber(), dimNumber)) {
								metricMembers.add(dimmember);
							} else {
								memberMap.computeIfAbsent(dimNumber, key -> new HashSet<>(16)).add(dimmember);
							}
						}
					}
				}
				
				for(Map.Entry<String, List<Member>> entry : getMemberFilters().entrySet()){
					String dimNumber=entry.getKey();
					Set<String> memberSet = new HashSet<>(16);
					entry.getValue().forEach(member -> memberSet.add(member.getNumber()));
					if (StringUtils.equals(SysDimensionEnum.Metric.getNumber(), dimNumber)) {
						metricMembers = memberSet;
					} else {
						memberMap.put(dimNumber, memberSet);
					}
				}
				
				if(dataIntegration instanceof DataIntegration) {
					List<DataIntegrationMetricMap> metMapList = ((DataIntegration)dataIntegration).getMetMapList();
					// An empty metric map list keeps the metric members gathered from constants
					// and filters.
					if(!metMapList.isEmpty()) {
						metricMembers = metMapList.stream().map(DataIntegrationMetricMap::getMetrictarget).collect(Collectors.toSet());
					}
				}
				
				if(permOrgNumbers != null) {
					Set<String> entityMembNums = memberMap.get(SysDimensionEnum.Entity.getNumber());
					if(entityMembNums != null) {
						entityMembNums.removeIf(memberNumber -> !permOrgNumbers.contains(memberNumber));
					}
				}
				
				String loginIp = RequestContext.getOrCreate().getLoginIP();
				RequestContext.getOrCreate().setLoginIP(loginIp);
				
				// One delete call is made per metric member, so an empty metric set deletes
				// nothing, although the condition is still logged.
				for (String metricMember : metricMembers) {
					ShrekOlapServiceHelper.deleteData(getModelId(), dataIntegration.getDatasetid(), memberMap, metricMember);
				}
				
				// Copied so the Metric entry is added only to the logged condition and not to
				// memberMap.
				Map<String, Set<String>> deleteMemberMap = new HashMap<>(memberMap);
				deleteMemberMap.put(SysDimensionEnum.Metric.getNumber(), metricMembers);
				delDataInfo = ResManager.loadResFormat("删除条件：%1", "DataIntegrationDataService_12", "epm-eb-business",
						new Object[] { JSON.toJSONString(deleteMemberMap) });
			} catch (Exception e) {
				log.error("checkAndDelOldData", e);
				delDataInfo = ResManager.loadResFormat("删除失败：%1", "DataIntegrationDataService_13", "epm-eb-business",
						new Object[] { e.getMessage() });
			}
		} else {
			delDataInfo = ResManager.loadKDString("不删除", "DataIntegrationDataService_16", "epm-eb-business");
		}
		
		IntegrationLogHelper.updateLogInfo(getMainLogId(), new String[] { "fdeletedatainfo" }, new Object[] { delDataInfo });
    }
	
	/**
	 * Rows are handled independently: a failed row is logged and skipped, and only rows that map
	 * fully add their cells. The exception is a dimension with no mapping other than Metric, which
	 * throws and stops the whole conversion.
	 */
	public List<IKDCell> coverToEbData(IntegrationContext globalContext, IntegrationCusContext param) {
		List<IKDCell> allCells = new ArrayList<>(16);
		
		@SuppressWarnings("rawtypes")
		List sourceDataRows = param.getSourceRowData();
		// A null row list returns early, leaving the context's target rows unset.
		if(sourceDataRows == null) return allCells;
		
		// 按照系统的维度顺序
		List<Dimension> ebDimList = getEbDimList();
		Map<String, Long> viewMap = this.getDimViewMap();
		// Stays -1 with a null metricDim if the dataset has no Metric dimension; both are passed
		// on to selToKdCell as is.
		int metricIndex = -1;
		Dimension metricDim = null;
		for (int index = 0; index < ebDimList.size(); index++) {
			if (SysDimensionEnum.Metric.getNumber().equals(ebDimList.get(index).getNumber())) {
				metricIndex = index;
				metricDim = ebDimList.get(index);
				break;
			}
		}

		//获取所有d的映射，以id为key
		Map<Long, MemberMapPPO> srcDimMemberMapperMap = getMemberMap();
		
		List<IKDCell> cells = new ArrayList<>(16);
		Long datasetId = getDataIntegration().getDatasetid();
		String[] dimMemberNums = null;
		//执行映射
		for (Object row : sourceDataRows) {
			boolean match = true;
			//增加校验
			String errMsg = this.validateRow(row, param);
			if (errMsg != null) {
				match = false;
			} else {
				// The per-row cell list is reused; its elements are copied into allCells at the
				// end of each successful row.
				cells.clear();
				dimMemberNums = new String[ebDimList.size()];
				int index = 0;
				Map<String, DataIntegrationDimMap> dimMap4Target = this.getDimMaps(row, param);
				
				if (dimMap4Target == null){
					errMsg = ResManager.loadKDString("该行数据未匹配上维度映射", "DataInIntegrationHandler_1", "epm-eb-business");
					match = false;
				} else {
					for (Dimension dim : ebDimList) {
						String ebDimNumber = dim.getNumber();
						Long viewId = viewMap.get(ebDimNumber);
						String targetDimMember = null;
						// 获取每个维度的映射信息, 配置里面维度都需要进行映射
						DataIntegrationDimMap dimMap = dimMap4Target.get(ebDimNumber);
						// Metric is the only dimension allowed to have no mapping; its slot in
						// dimMemberNums then stays null for selToKdCell to fill.
						if (dimMap == null && !SysDimensionEnum.Metric.getNumber().equals(ebDimNumber)) {
							throw new KDBizException(
									ResManager.loadKDString("体系维度有变动，请重新配置维度映射", "DataIntegrationDataService_4",
											"epm-eb-business",
											new Object[0]));
						}
						
						if (dimMap != null) {
							// 如果来源字段为空，则此=值，
							String sourceField = dimMap.getDimsource();
							// A blank source field means a constant target member. It must exist
							// in the dimension's view and be a leaf, and an Account member must
							// also belong to this dataset.
							if (StringUtils.isBlank(sourceField)) {
								//维度成员直接用第二配置成员
								targetDimMember = dimMap.getDimmembnum();
								
								Member member = dim.getMember(viewId, targetDimMember);
								if(member == null || !member.isLeaf() || (SysDimensionEnum.Account.getNumber().equals(ebDimNumber) && !datasetId.equals(member.getDatasetId()))) {
									errMsg = ResManager.loadResFormat("指定的维度成员不存在或非明细,维度：%1,成员：%2",
											"DataIntegrationDataService_19",
											"epm-eb-business",
											new Object[] { ebDimNumber, targetDimMember });
									match = false;
									break;
								}
							} else {
								//找到对应的湖仓数据的维度字段
								Pair<String, String> sourceValPair = getFieldValueNotNull(row, param, sourceField);
								
								//获取该维度的成员映射配置
								MemberMapPPO memberMapPPO = srcDimMemberMapperMap.get(dimMap.getDimmembmapid());
								
								// Resolves the target number from the member mapping, or from the
								// fixed source and target values when there is no mapping; null
								// means no match.
								targetDimMember = getConfigNumber(dimMap, memberMapPPO, row, param, sourceValPair);
								
								//维度成员字段
								String sourceVal = sourceValPair.p2;
								String matchField = sourceValPair.p1;
								Member member = null;
								// With no mapped target, the raw source value is tried as a member
								// number, but only when canMapValByNumber allows it.
								if(StringUtils.isBlank(targetDimMember)) {
									//如果是映射数据，数据中如果不是映射的源字段不是value字段，值是映射后的值，则需要判断一下，映射的数值能否在数据中找到，如果找到的话，使用那条数据
									if(canMapValByNumber(matchField, sourceVal, memberMapPPO)) {
										member = dim.getMember(viewId, sourceVal);
									}
								} else {
									member = dim.getMember(viewId, targetDimMember);
								}
								
								if(member == null || !member.isLeaf() ||
										(SysDimensionEnum.Account.getNumber().equals(ebDimNumber) && !datasetId.equals(member.getDatasetId()))) {
									errMsg = ResManager.loadResFormat("维度成员没有匹配上或非明细,目标维度：%1,源字段值：%2",
											"DataIntegrationDataService_5",
											"epm-eb-business",
											new Object[] { ebDimNumber, sourceVal });
									match = false;
									break;
								}
								
								// Replaced by the found member's own number so later steps store
								// that number.
								targetDimMember = member.getNumber();
							}
						}
						
						// The entity check only runs for the Entity dimension; Entity always has a
						// mapping here, because a missing one throws above.
						if(permOrgNumbers != null) {
							if (SysDimensionEnum.Entity.getNumber().equals(ebDimNumber)) {
								if (!permOrgNumbers.contains(targetDimMember)) {
									errMsg = ResManager.loadResFormat("没有组织成员：%1的写权限", "DataIntegrationDataService_20",
											"epm-eb-business", new Object[] { targetDimMember });
									match = false;
									break;
								}
							}
						}
						
						dimMemberNums[index++] = targetDimMember;
					}
				}
			}
			// The row is rejected with the message from validation, the missing mapping, the
			// unmatched member or the missing permission, whichever came first.
			if (!match) {
				addDetailLog(errMsg,row, param);
				continue;
			}
			
			// Errors from cell building or the length check affect only this row; its partly
			// filled cells are dropped because addAll is skipped.
			try {
				//选项映射为cell
				selToKdCell(cells, dimMemberNums, row, metricIndex, metricDim, param);
				
				//判断文本类型的数字是否有超过600的
				this.checkStrValLength(cells);
				
				if(logAllMapData)
					addDetailLog(null, row, cells, param);
			} catch (Exception e) {
				addDetailLog(e.getMessage(), row, param);
				continue;
			}
			allCells.addAll(cells);
		}
		
		param.setTargetRowData(allCells);
		return allCells;
	}
	
	/**
	 * Default accepts every row; a non-null return is used as the rejection message and the row is
	 * skipped.
	 */
	protected String validateRow(Object rowData, IntegrationCusContext cusContext) {
		return null;
	}
	
	//判断文本类型的数字是否有超过600的
	private void checkStrValLength(List<IKDCell> cells) {
		// A string value over 600 characters throws, and coverToEbData catches it as a failure of
		// that one row.
		for(IKDCell cell : cells) {
			IKDValue value = cell.getValue();
			//判断文本类型的数字是否有超过600的
			if(value != null && value.isString() && value.getString().length() > 600) {
				throw new KDBizException(ResManager.loadKDString("文本超过600字符，超出存储限制。", "DataInIntegrationHandler_2", "epm-eb-business"));
			}
		}
	}
	
	/**
	 * 根据单行的源字段信息获取单行数据的维度映射信息
	 * @param rowData
	 * @param cusContext
	 * @return
	 */
	protected Map<String, DataIntegrationDimMap> getDimMaps(Object rowData, IntegrationCusContext cusContext) {
		// kd.epm.eb.business.dataintegration.service.handler.DataIntegrationHandler.getDimMap()
		return getDimMap();
	}
	
	/**
	 * Must fill cells from the member numbers, which follow getEbDimList order, plus the row's
	 * values; the entry at metricIndex may be null when Metric has no mapping.
	 */
	abstract void selToKdCell(List<IKDCell> cells, String[] dimMemberNums, Object rowData, int metricIndex, Dimension metricDim, IntegrationCusContext cusContext);
	
	/**
	 * Saves the cells coverToEbData stored as the context's target row data.
	 */
	@Override
	public void saveData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
		IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
		this.saveToOlap(cusContext.getTargetRowData(), modelCacheHelper);
	}

	/**
	 2：如果是汇总指标的点，同一模型同一数据集下，如果key一样，进保存，只保留一个
	 而且，第二条数据要增量汇总
	 */
	protected void saveToOlap(List<IKDCell> cells, IModelCacheHelper modelCache) {
		// Cells whose metric is not aggregated always go to the overwrite save. For an aggregated
		// metric, the first cell with a key since init overwrites, and later cells with that key
		// are saved with the increment option. Example: two cells with key K and values 5 then 3
		// go, 5 to the first save and 3 to the second.
		if(cells == null || cells.isEmpty()) return;
		
		Long modelId = modelCache.getModelobj().getId();
		Long datasetId = getDataIntegration().getDatasetid();
		List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
		
		List<BGCell> newCells = Lists.newArrayList();
		List<BGCell> incrCells = Lists.newArrayList();
		
		for(IKDCell kdCell : cells) {
			String key = kdCell.getKey();
			BGCell bgCell = AlgoCalcUtils.toBGCell(kdCell, modelCache, dimensions);
			
			String met = bgCell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
			Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), met);
			boolean isAgg = metMember.hasAgg();
			if(!isAgg) {
				newCells.add(bgCell);
				continue;
			}
			
			if(incrSet.contains(key)) {
				incrCells.add(bgCell);
				continue;
			} else {
				incrSet.add(key);
				
				newCells.add(bgCell);
			}
		}
		
		OlapWriteOption olapWriteOption = new OlapWriteOption();
		// Lock validation is turned off only when the model's setting says not to check; otherwise
		// the option's default is left unchanged.
		if(!checkDataLock) {
			olapWriteOption.setValidDataLock(false);
		}
		olapWriteOption.setIncrement(false);
		
		// The DataGather audit context is set before each of the two saves.
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataGather));
		OlapManager.getInstance().saveList(new SaveRequest(modelId, datasetId, newCells), olapWriteOption);
		
		if(!checkDataLock) {
			olapWriteOption.setValidDataLock(false);
		}
		olapWriteOption.setIncrement(true);
		
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataGather));
		OlapManager.getInstance().saveList(new SaveRequest(modelId, datasetId, incrCells), olapWriteOption);
	}
	
	/**
	 * 目标值是否可以按编码选择
	 * @param sourceField
	 * @param sourceVal
	 * @param memberMapPPO
	 * @return
	 */
	protected boolean canMapValByNumber(
			String sourceField,
			String sourceVal,
			MemberMapPPO memberMapPPO) {
		// Without a member mapping, any source value may be tried as a member number. With one, it
		// may be tried only if it is not among the target values the mapping lists for that source
		// field.
		if(memberMapPPO != null) {
			Set<String> targetVal = memberMapPPO.getTargetVal(sourceField);
			return !targetVal.contains(sourceVal);
		}
		return true;
	}
	
	/**
	 * With a member mapping, the lookup key is the source value, with the reference field's value
	 * appended after a fixed separator when getRefField is set; a hit returns the pair's first
	 * item. Without a mapping, fixed values decide. For example, fixed source A with fixed target
	 * X maps A to X and B to null, and fixed source A alone maps A to A.
	 */
	private String getConfigNumber(DataIntegrationDimMap dimMap, MemberMapPPO memberMap, Object rowData, IntegrationCusContext param, Pair<String, String> sourceValPair) {
		String targetNumber = null;
		String sourceVal = sourceValPair.p2;
		String sourceField = sourceValPair.p1;
		
		if(memberMap != null) {
			if(memberMap.getRefField() != null) {	//不为空表示需要多加一个来源成员的值
				sourceVal = sourceVal + "。.&.。" + getFieldValueNotNull(rowData, param, memberMap.getRefField()).p2;
			}
			
			Pair<String, String> targetInfo;
			if(memberMap.isCheckSourceField()) {
				targetInfo = memberMap.getMemberMapBySField(sourceField).get(sourceVal);
			} else {
				targetInfo = memberMap.getMemberMap().get(sourceVal);
			}
			
			if(targetInfo != null) {
				targetNumber = targetInfo.p1;
			}
		} else {
			//目标成员编码，或者来源定值
			String sourceFixVal = dimMap.getSourceFixVal();
			String targetFxiVal = dimMap.getDimmembnum();
			
			if(StringUtils.isEmpty(sourceFixVal) && StringUtils.isNotEmpty(targetFxiVal)) {
				//如果来源固定值为空，目标固定值不为空，则全部极为源字段目标值
				targetNumber = targetFxiVal;
			} else if(StringUtils.isNotEmpty(sourceFixVal) && StringUtils.isEmpty(targetFxiVal)) {
				//如果来源固定值不为空，目标固定值为空，则只处理和来源固定字段相同的
				targetNumber = sourceFixVal.equals(sourceVal)?sourceVal:null;
			} else if(StringUtils.isNotEmpty(sourceFixVal) && StringUtils.isNotEmpty(targetFxiVal)) {
				//如果来源固定值和目标固定值都不为空，则只处理和来源固定值相同的，目标固定值来保存
				targetNumber = sourceFixVal.equals(sourceVal)?targetFxiVal:null;
			} else {
				//如果来源固定值和目标固定值都为空，则根据编码来映射
				targetNumber = getNumberByDefaultMap(rowData, param, sourceVal, sourceField);
			}
		}

		return targetNumber;
	}
	
	/**
	 * Default gives no number, so unmapped source values fall through to canMapValByNumber in
	 * coverToEbData.
	 */
	protected String getNumberByDefaultMap(
			Object rowData, 
			IntegrationCusContext param, 
			String sourceVal, 
			String sourceField) {
		return null;
	}
	
	/**
	 * Returns an empty list instead of null if called before init.
	 */
	public List<Dimension> getEbDimList() {
		if(ebDimList == null) {
			ebDimList = new ArrayList<>(16);
		}
		return ebDimList;
	}

	/**
	 * Returns an empty map instead of null if called before init, so view lookups give null view
	 * ids.
	 */
	public Map<String, Long> getDimViewMap() {
		if(dimViewMap == null) {
			dimViewMap = new HashMap<>(16);
		}
		return dimViewMap;
	}
	
	public boolean isCheckDataLock() {
		return checkDataLock;
	}
}
