/*
 * Evaluates budget-sheet account-reference formulas in bulk from cube data. executeBud parses each
 * formula, gives every dimension of its dataset a member number, and joins those numbers into a
 * comma key. Formulas with the same key share one list, and member numbers are pooled per dataset
 * and dimension. queryData then runs one OLAP read per dataset over the pooled sets, rebuilds the
 * key for each row and gives the row value to every formula waiting on it. Parse failures and
 * unresolved members become error results in the same map, and a formula whose key matches no row
 * gets no entry.
 */
package kd.epm.eb.business.formula;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.formula.BudFormulaConfig;
import kd.epm.eb.common.formula.FormulaParam;
import kd.epm.eb.common.formula.FormulaResult;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 动态公式执行器
 */
public class AcctFormulaExecutor {

	private static final Log log = LogFactory.getLog(AcctFormulaExecutor.class);

	/**
	 * Only the type VBud, in any letter case, is handled; any other type, including null, returns
	 * an empty map without touching formulaConfigs.
	 */
	public static Map<String, FormulaResult> executeBatch(Map<String, List<String>> formulaConfigs, FormulaParam formulaParam) {
		if ("VBud".equalsIgnoreCase(formulaParam.getType())) {
			return executeBud(formulaConfigs, formulaParam);
		}
		return new HashMap<>(16);
	}

	/**
	 * 预算表-引用科目
	 */
	public static Map<String, FormulaResult> executeBud(Map<String, List<String>> formulaConfigs, FormulaParam formulaParam) {
		// Collects both the error entries written during parsing and the values written by
		// queryData, keyed by formula id.
		Map<String, FormulaResult> result = new HashMap<>(formulaConfigs.size());

		/*---分离出每个数据集的所有维度成员编码集合---*/
		Map<Long, Map<String, Set<String>>> dimMembersOnDataSet = new HashMap<>(16);
		// Per-call caches: the model helper per model id, and the dimension list per dataset id,
		// so each is looked up once however many formulas share them.
		Map<Long, IModelCacheHelper> modelCacheHelperMap = new HashMap<>(16);
		Map<Long, Long> datasetMapModelId = new HashMap<>(16);
		Map<Long, List<Dimension>> dimLists = new HashMap<>(16);
		// Existence checks for the fallback organisation and period members, cached per model id
		// by checkMemberExist.
		Map<Long, Boolean> orgCheckStatus = new HashMap<>(16);
		Map<Long, Boolean> periodCheckStatus = new HashMap<>(16);

		/*---分离出每个数据集对应的所有公式信息---*/
		Map<Long, Map<String, List<String>>> formulaInfoOnDataset = new HashMap<>(16);

		LogHelper logHelper = new LogHelper("execAcctFormula", log);
		logHelper.addInfoLog(String.format("formulaSize:%s,commonParam:%s", formulaConfigs.size(),
				SerializationUtils.toJsonString(formulaParam)));

		// The label lets one unresolvable dimension abandon the current formula and move on to the
		// next one.
		l1:
		for (Map.Entry<String, List<String>> entry : formulaConfigs.entrySet()) {
			String formulaId = entry.getKey();
			// On a parse failure the helper has already stored an error result and returns null,
			// so the formula is just skipped here.
			BudFormulaConfig formulaConfig = parse2Config(formulaId, entry.getValue(), formulaParam.getType(), result);
			if (formulaConfig == null) {
				continue;
			}

			Long datasetId = formulaConfig.getDataset().getId();
			Long modelId = formulaConfig.getModel().getId();
			datasetMapModelId.put(datasetId, modelId);
			List<Dimension> dimList = dimLists.computeIfAbsent(datasetId,
					id -> modelCacheHelperMap.computeIfAbsent(modelId, ModelCacheContext::getOrCreate)
							                     .getDimensionList(id));
			Map<String, BasedataPojo> dimMembers = formulaConfig.getDimMembers();
			Map<String, String> dimMemberNums = new HashMap<>(dimList.size());
			// The key lists one member number per dimension, in dimList order, each followed by a
			// comma. For example, members E1, A1 and P1 give "E1,A1,P1,". It matches the row keys
			// in queryData only because that method also walks the columns in dimension-list
			// order.
			StringBuilder membNumsB = new StringBuilder();
			for (Dimension dim : dimList) {
				BasedataPojo membInfo = dimMembers.get(dim.getNumber());
				String dimNum = dim.getNumber();
				// When the formula names no member, Entity falls back to the parameter's org
				// number and BudgetPeriod to its period number, but only if that member exists in
				// the model. Other non-preset dimensions use their none member, while a preset
				// dimension stays null and is reported as an error.
				if (membInfo == null) {
					if (SysDimensionEnum.Entity.getNumber().equals(dimNum) && checkMemberExist(orgCheckStatus,
							modelCacheHelperMap, modelId, dimNum, formulaParam.getOrgNum())) {
						membInfo = new BasedataPojo(0L, null, formulaParam.getOrgNum());
					} else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum) && checkMemberExist(periodCheckStatus,
							modelCacheHelperMap, modelId, dimNum, formulaParam.getPeriodNum())) {
						membInfo = new BasedataPojo(0L, null, formulaParam.getPeriodNum());
					} else if (!dim.isPreset()) {
						// 没引用的维度，取该维度的特殊成员编码
						membInfo = new BasedataPojo(0L, null, dim.getNoneNumber());
					}
					if (membInfo != null) {
						// The fallback is written back into the config's own member map.
						dimMembers.put(dimNum, membInfo);
					}

				}
				// A member number of "@" is treated the same as a missing member.
				if (membInfo == null || "@".equals(membInfo.getNumber())) {
					result.put(formulaId,
							FormulaResult.newErrorResult(ResManager.loadResFormat("维度%1的成员不存在",
									"AcctFormulaExecutor_1", "epm-eb-business", dimNum)));
					continue l1;
				}
				membNumsB.append(membInfo.getNumber()).append(',');
				dimMemberNums.put(dimNum, membInfo.getNumber());
			}

			/*---根据datasetId分离各自独立的维度成员列表---*/
			Map<String, Set<String>> allDimMembNums = dimMembersOnDataSet.computeIfAbsent(datasetId,
					key -> new HashMap<>(16));
			// Pools member numbers per dimension, so the single query per dataset covers every
			// combination any formula there needs.
			dimMemberNums.forEach((dimNum, memb)->allDimMembNums.computeIfAbsent(dimNum, key -> new HashSet<>(16)).add(memb));

			/*---一个数据集下的所有特殊公式---*/
			Map<String, List<String>> memberNumStrs = formulaInfoOnDataset.computeIfAbsent(datasetId,
					key -> new HashMap<>(16));
			// Formulas with identical keys share one list, so each distinct combination is matched
			// against only one row.
			List<String> keys = memberNumStrs.computeIfAbsent(membNumsB.toString(), key -> new LinkedList<>());
			keys.add(formulaId);
		}
		// Empties the caller's map; callers must not reuse formulaConfigs after this call.
		formulaConfigs.clear();
		if(LogSignHelper.needLog("AcctFormulaExecutor", "dimMembersOnDataSet")) {
			CommonServiceHelper.handleLog(log, "AcctFormulaExecutor-dimMembers", SerializationUtils.toJsonString(dimMembersOnDataSet));
		}
		if(LogSignHelper.needLog("AcctFormulaExecutor", "formulaInfoOnDataset")) {
			CommonServiceHelper.handleLog(log, "AcctFormulaExecutor-formulaInfo", SerializationUtils.toJsonString(formulaInfoOnDataset));
		}
		logHelper.addInfoLog("parseConfigEnd");
		queryData(result, dimMembersOnDataSet, formulaInfoOnDataset, datasetMapModelId, dimLists);
		logHelper.addInfoLog("queryDataEnd,resultSize:"+result.size());
		return result;
	}

	private static BudFormulaConfig parse2Config(String formulaId, List<String> formulaParams, String type, Map<String, FormulaResult> resultMap) {
		BudFormulaConfig formulaConfig = null;
		try {
			formulaConfig = (BudFormulaConfig) AcctFormulaParser.parser(type, formulaParams);
		} catch (Exception e) {
			FormulaResult errorResult;
			// Business exceptions keep their own message; any other exception is logged with the
			// raw parameters and reported with a generic parse-error text.
			if (e instanceof KDBizException) {
				errorResult = FormulaResult.newErrorResult(e.getMessage());
			} else {
				log.error(String.format("AcctFormulaParserError:%s", SerializationUtils.toJsonString(formulaParams)), e);
				errorResult = FormulaResult.newErrorResult(
						ResManager.loadKDString("公式解析出错", "AcctFormulaExecutor_2", "epm-eb-business"));
			}
			resultMap.put(formulaId, errorResult);
		}
		return formulaConfig;
	}

	/**
	 * 计算每个公式，每种公式仅跑一次
	 * @param formulaResultMap 公式执行结果
	 * @param allDimMembNums 数据集下维度成员集合
	 * @param formulaInfoOnDataset 数据集下公式集合
	 * @param dimLists 维度信息，关联metric维度
	 */
	private static void queryData(Map<String, FormulaResult> formulaResultMap,
								  Map<Long, Map<String, Set<String>>> allDimMembNums,
								  Map<Long, Map<String, List<String>>> formulaInfoOnDataset,
								  Map<Long, Long> datasetModelMap, Map<Long, List<Dimension>> dimLists) {
		Long userId = UserUtils.getUserId();
		allDimMembNums.forEach((datasetId, dimMembNums) -> {
			Map<String, List<String>> formulaInfo = formulaInfoOnDataset.get(datasetId);
			if (formulaInfo == null) {
				return;
			}

			Long modelId = datasetModelMap.get(datasetId);
			List<Dimension> dimensionList = dimLists.get(datasetId);
			DimMemberPermChecker permChecker = null;
			if (CommonUtils.checkVBudDataPerm(modelId, false)) {
				permChecker = DimMembPermHelper.getPermChecker(modelId, datasetId, userId, DimMembPermType.READ);
			}
			// Column 0 of each row is the value, so dimension columns start at 1. If Metric is the
			// third dimension, the index ends at 3.
			int metricDimIndex  = 1;
			Dimension metricDim = null;
			for (Dimension dim : dimensionList) {
				if (dim.getNumber().equals(SysDimensionEnum.Metric.getNumber())) {
					metricDim = dim;
					break;
				}
				metricDimIndex++;
			}
			// Maps each metric member number to its data type, skipping members with a null type,
			// since Collectors.toMap rejects null values.
			Map<String, String> metricTypeMap = metricDim == null ? new HashMap<>(16) : metricDim.getAllMembers().stream()
					.filter(member -> member.getDatatype() != null)
					.collect(Collectors.toMap(Member::getNumber, Member::getDatatype));

			// Checking cell by cell is skipped when there is no checker or the user holds every
			// permission.
			boolean checkVBudDataPerm = permChecker != null && !permChecker.hasAllPerm();
			// try-with-resources closes the reader even if matching throws.
			try (BgmdOlapReader olapReader = OlapManager.getInstance().queryReader(new QueryRequest(datasetModelMap.get(datasetId), datasetId, dimMembNums), null)) {
				StringBuilder membNums = new StringBuilder();
				Map<String,MemberItem> memberGroup = new HashMap<>(dimensionList.size());
				l2 : while (olapReader.hasNext()) {
					// One builder is reused for every row, so it is cleared first.
					membNums.setLength(0);
					Object[] next = olapReader.next();
					Object val = next[0];
					for (int i = 1; i < next.length;i++) {
						membNums.append(next[i]).append(',');
						if (checkVBudDataPerm) {
							Dimension dimension = dimensionList.get(i-1);
							Member member = dimension.getMember((String) next[i]);
							// A member the cache does not know drops the whole row, and the
							// formulas waiting on its key then get no result.
							if (member == null) {
								continue l2;
							}
							memberGroup.put(dimension.getNumber(), new MemberItem(true, member.getId()));
						}
					}
					String numberStr = membNums.toString();
					// Removing the key means each combination is served only once; a later row
					// with the same key finds nothing and is ignored.
					List<String> formulaIds = formulaInfo.remove(numberStr);
					if (formulaIds != null) {
						String metricNumber = metricDim == null ? null : (String) next[metricDimIndex];
						String memberType = metricTypeMap.get(metricNumber);
						// Date-type metrics arrive as strings and are converted before being
						// wrapped.
						if (MetricDataTypeEnum.isDate(memberType)) {
							val = ConvertUtils.from((String) val);
						}
						FormulaResult result = new FormulaResult(val);
						// 检查数据权限
						if (checkVBudDataPerm && !permChecker.check(memberGroup)) {
							result.setNoPermError(numberStr);
						} else if (MetricDataTypeEnum.ENUM.getIndex().equals(memberType)) {
							// 约定枚举类型的展示值统一传值1
							result.setV(1);
						}
						// Every formula sharing this key receives the same FormulaResult instance.
						formulaIds.forEach(key -> formulaResultMap.put(key, result));
					}
				}
			}
		});
	}

	private static boolean checkMemberExist(Map<Long, Boolean> checkStatus,
										 Map<Long, IModelCacheHelper> modelCacheHelperMap, Long modelId, String dimNum,
										 String memberNum) {
		// The answer is cached per model only, so later calls for the same model reuse the first
		// lookup whatever dimNum or memberNum they pass. The callers keep one map per dimension
		// and always pass the same member from the parameter.
		return checkStatus.computeIfAbsent(modelId, mId -> {
			IModelCacheHelper modelCacheHelper = modelCacheHelperMap.computeIfAbsent(mId,
					ModelCacheContext::getOrCreate);
			Member member = modelCacheHelper.getMember(dimNum, memberNum);
			return member != null;
		});
	}
}
