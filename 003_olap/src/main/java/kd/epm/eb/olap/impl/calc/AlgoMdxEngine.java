/*
 * Builds and opens in-memory OLAP connections for rule calculation from the model cache. createXml
 * turns a map of dimension number to member numbers into a schema XML. appendDimMemberToParamMap
 * fills one dimension table per dimension. The cubeInput overloads add fact inputs that read cube
 * data through BgmdShrekDao. Driver.openConnection receives the XML, these tables keyed by
 * parameter name, and an OlapConfig. singleOpenConnection builds fact inputs from right-side query
 * requests, while openConnection builds them from the cube member map, split by metric data type
 * and by aggregation flag. Options is mutated along the way: setAgg is switched before each fact
 * input is built, and getQueryMap reads it.
 */
package kd.epm.eb.olap.impl.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.algo.olap.Connection;
import kd.epm.eb.algo.olap.Driver;
import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.valueConverter.FillDefaultValueConverter;
import kd.epm.eb.common.olapdao.valueConverter.TypeDateValueConverter;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCalcContext;
import kd.epm.eb.olap.impl.utils.OlapUtils;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stateless singleton: every method works only on its arguments and the static type map, so one
 * instance serves all callers.
 */
public class AlgoMdxEngine {
	private final static Log log = LogFactory.getLog(AlgoMdxEngine.class);

	/**
	 * Groups metric data types by the column type of the fact value: the numeric kinds, including
	 * DATE, go to BigDecimalType and TEXT and ENUM go to StringType. A metric whose type is in
	 * neither set passes no filterByMetricType call and so gets no fact input of its own. The map
	 * is filled once in the static block and only read afterwards.
	 */
	private static Map<DataType, Set<MetricDataTypeEnum>> dataTypeSetMap = new HashMap<>();

	static {
		dataTypeSetMap.put(DataType.BigDecimalType, Sets.newHashSet(MetricDataTypeEnum.CURRENCY,
				MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE, MetricDataTypeEnum.DATE));
		dataTypeSetMap.put(DataType.StringType, Sets.newHashSet(MetricDataTypeEnum.TEXT, MetricDataTypeEnum.ENUM));
	}

	/**
	 * Holder idiom: the JVM creates the instance when InnerClass is first loaded, which happens on
	 * the first getInstance call, and class initialisation makes this thread-safe without locking.
	 */
	private static class InnerClass {
		private static AlgoMdxEngine instance = new AlgoMdxEngine();
	}

	public static AlgoMdxEngine getInstance() {
		return InnerClass.instance;
	}

	private AlgoMdxEngine() {
	}

	/**
	 * Thin pass-through that runs the MDX text on an already opened connection; dimMemberRelation
	 * is handed on unchanged.
	 */
	public MdxResult executeMdxQuery(Connection conn, String mdxSql, List<String[]>[] dimMemberRelation) {
		return conn.executeMdxQuery(mdxSql, dimMemberRelation);
	}

	/**
	 * Opens a connection whose fact data comes from rightRefMemberList. Each request becomes one
	 * or more cube inputs: requests on this dataset are widened with function virtual members and
	 * with the left members of converting rules. The XML is built with an empty must-all set, so
	 * BudgetPeriod leads the cube's DimensionUsage list. needAllQueryDimension is passed in the
	 * ignoreDim slot, so those dimensions get every member of their view in the dimension tables.
	 * The returned AlgoConnection keeps the XML, the parameter map and, per dimension, the member
	 * numbers written into the tables.
	 */
	public AlgoConnection singleOpenConnection(IModelCacheHelper modelCache, Dataset dataset,
			Map<String, Long> viewMap, Map<String, Set<String>> cubeMemberMap,
			List<QueryRequest> rightRefMemberList, List<FixMember> fixMembers,
			Map<String, Set<String>> refPropMap, List<String> selectDim, List<String> needAllQueryDimension,
			Options options, Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList,
			List<RuleCalcContext> convertRules) {
		// The map is read by the lambda below and by appendDimMemberToParamMap, so null becomes an
		// empty map rather than being checked at each use.
		if (functionVirtualMap == null) {
			functionVirtualMap = new HashMap<>(16);
		}
		String xml = createXml(modelCache, dataset, cubeMemberMap, new HashSet<>(), refPropMap);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
		Map<String, Set<String>> connectionMemberMap = new HashMap<>(16);
		// The dataset's own view per dimension. fillMembers uses it to find requested members that
		// the chosen view lacks.
		Map<String, Long> baseViewMap = modelCache.getViewsByDataSet(dataset.getId());
		Map<String, Object> paramMap = new HashMap<>(8);
		List<Input> cubeInputArr = new LinkedList<>();
		// 把有依赖的右侧也加入Cubeinput
		Map<String, Map<String, String>> finalFunctionVirtualMap2 = functionVirtualMap;
		// The lambda cannot reassign a local variable, so it reads functionVirtualMap through the
		// effectively final copy declared above.
		rightRefMemberList.forEach(queryRequest -> {
			Map<String, Set<String>> memberInfo = queryRequest.getMemberInfo();
			Long datasetId = dataset.getId();
			Map<String, Set<String>> memberInfoNew;
			// Only requests on this dataset are copied. Each member set is copied as well, so
			// adding virtual and left members below does not change the request's own map. A null
			// set is kept as null.
			if (datasetId.equals(queryRequest.getDatasetId())) {
				memberInfoNew = new HashMap<>(memberInfo.size());
				for (Entry<String, Set<String>> entry : memberInfo.entrySet()) {
					Set<String> memberSet = entry.getValue() == null ? null : new HashSet<>(entry.getValue());
					memberInfoNew.put(entry.getKey(), memberSet);
				}
				// 先把虚拟成员放入
				for (Entry<String, Map<String, String>> entry : finalFunctionVirtualMap2.entrySet()) {
					String dimNumber = entry.getKey();
					Map<String, String> memberRelation = entry.getValue();
					Set<String> memberSet = memberInfoNew.computeIfAbsent(dimNumber, k -> new HashSet<>(16));
					memberSet.addAll(memberRelation.values());
				}
			} else {
				// Requests on other datasets keep their own map and get no virtual members. The
				// datasetId check in the rule loop below also stops left members from being added
				// to it.
				memberInfoNew = memberInfo;
			}
			// 在用上左侧带功能型虚拟成员
			for (RuleCalcContext convertRule : convertRules) {
				if (datasetId.equals(queryRequest.getDatasetId())
						&& datasetId.equals(convertRule.getRuleDto().getDataSetId()) && convertRule.isHasVirMember()) {
					Map<String, Set<String>> leftMembers = convertRule.getRuleDto().getLeftMembers();
					cubeMemberMap.forEach((k, v) -> {
						Set<String> leftMemberSet = leftMembers.get(k);
						Set<String> tempMemberSet = memberInfoNew.computeIfAbsent(k, e -> new HashSet<>(16));
						if (CollectionUtils.isEmpty(leftMemberSet)) {
							tempMemberSet.addAll(v);
						} else {
							tempMemberSet.addAll(leftMemberSet);
						}
					});
				}
			}

			// The request's own dataset id is passed, so buildCubeInput can tell reads on this
			// dataset from reads on a referenced one.
			List<Input> cubeInput = createCubeInput(modelCache, queryRequest.getDatasetId(), memberInfoNew, fixMembers,
					selectDim, dataset, finalFunctionVirtualMap2, closeableList);
			cubeInputArr.addAll(cubeInput);
		});
		// 右侧引用为空但规则含功能型虚拟成员时, 单独补充CubeInput
		if (CollectionUtils.isEmpty(rightRefMemberList)
				&& convertRules.stream().anyMatch(RuleCalcContext::isHasVirMember)) {
			// With no right-side requests, left-side virtual members would have no fact data. This
			// builds one extra input from the virtual and left members alone.
			handleRightRefMemEmptyByFunVirMember(modelCache, dataset, cubeMemberMap, fixMembers, selectDim,
					closeableList, convertRules, cubeInputArr, finalFunctionVirtualMap2);
		}
		// The cubeInput parameter always gets at least one element. With no requests and no
		// virtual-member rules, an EmptyCubeInput stands in for the fact table.
		if (cubeInputArr.isEmpty()) {
			cubeInputArr.add(new EmptyCubeInput());
		}
		// The key must match the cubeInput Table parameter and the Cube table attribute written by
		// createXml.
		paramMap.put("cubeInput", cubeInputArr.toArray(new Input[0]));
		appendDimMemberToParamMap(modelCache, dataset, viewMap, baseViewMap, cubeMemberMap, null, refPropMap, null,
				needAllQueryDimension, connectionMemberMap, paramMap, functionVirtualMap);
		OlapConfig config = getOlapConfig(options);
		// Set only on this single-connection path; openConnection leaves useLastData at its
		// default.
		config.useLastData = true;
		Connection connection = Driver.openConnection(inputStream, paramMap, config);
		connection.setId(dataset.getId().toString());
		return new AlgoConnection(xml, paramMap, connectionMemberMap, connection);
	}


	/**
	 * Builds a full member map for one read of this dataset when there are no right-side requests.
	 * The function virtual members come first, then the left members of each matching rule, or the
	 * cube's set where a rule has none. Every remaining dataset dimension is then pinned to one
	 * member. A read thus covers all dimensions of the dataset.
	 */
	private void handleRightRefMemEmptyByFunVirMember(IModelCacheHelper modelCache, Dataset dataset,
			Map<String, Set<String>> cubeMemberMap, List<FixMember> fixMembers, List<String> selectDim,
			List<Closeable> closeableList, List<RuleCalcContext> convertRules, List<Input> cubeInputArr,
			Map<String, Map<String, String>> finalFunctionVirtualMap) {

		// Any null input, or no rules at all, means there is nothing to add, so the method returns
		// without touching cubeInputArr.
		if (modelCache == null || dataset == null || cubeMemberMap == null
				|| CollectionUtils.isEmpty(convertRules) || cubeInputArr == null || finalFunctionVirtualMap == null) {
			return;
		}
		Long datasetId = dataset.getId();
		// Only rules on this dataset that carry virtual members count; with none left, only the
		// virtual members and the pinned dimensions remain.
		List<RuleCalcContext> filterRules = convertRules.stream()
				.filter(e -> datasetId.equals(e.getRuleDto().getDataSetId()) && e.isHasVirMember())
				.collect(Collectors.toList());
		Map<String, Set<String>> memberInfo = new HashMap<>(16);
		// 先把右侧放入
		for (Entry<String, Map<String, String>> entry : finalFunctionVirtualMap.entrySet()) {
			String dimNumber = entry.getKey();
			Map<String, String> memberRelation = entry.getValue();
			Set<String> memberSet = memberInfo.computeIfAbsent(dimNumber, k -> new HashSet<>(16));
			memberSet.addAll(memberRelation.values());
		}
		// 再放入左侧成员
		for (RuleCalcContext convertRule : filterRules) {
			Map<String, Set<String>> leftMembers = convertRule.getRuleDto().getLeftMembers();
			cubeMemberMap.forEach((k, v) -> {
				Set<String> leftMemberSet = leftMembers.get(k);
				Set<String> tempMemberSet = memberInfo.computeIfAbsent(k, e -> new HashSet<>(16));
				if (CollectionUtils.isEmpty(leftMemberSet)) {
					tempMemberSet.addAll(v);
				} else {
					tempMemberSet.addAll(leftMemberSet);
				}
			});
		}

		List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
		if (CollectionUtils.isNotEmpty(fixMembers)) {
			Map<String, FixMember> fixMemberMap = fixMembers.stream()
					.collect(Collectors.toMap(FixMember::getDimNumber, v -> v, (v1, v2) -> v1));
			for (Dimension dimension : dimensionList) {
				String dimensionNumber = dimension.getNumber();
				if (memberInfo.containsKey(dimensionNumber)) {
					continue;
				}
				FixMember fixMember = fixMemberMap.get(dimensionNumber);
				if (fixMember != null) {
					memberInfo.put(fixMember.getDimNumber(), Sets.newHashSet(fixMember.getMemberNumber()));
				} else {
					memberInfo.put(dimensionNumber,
							Sets.newHashSet(modelCache.getDimension(dimensionNumber).getNoneNumber()));
				}
			}
		} else {
			for (Dimension dimension : dimensionList) {
				String dimensionNumber = dimension.getNumber();
				if (memberInfo.containsKey(dimensionNumber)) {
					continue;
				}
				memberInfo.put(dimensionNumber,
						Sets.newHashSet(modelCache.getDimension(dimensionNumber).getNoneNumber()));
			}
		}

		List<Input> cubeInput = createCubeInput(modelCache, datasetId, memberInfo, fixMembers, selectDim, dataset,
				finalFunctionVirtualMap, closeableList);
		cubeInputArr.addAll(cubeInput);

	}

	/**
	 * Settings shared by both connection paths: fact-SQL auto join is off and FOREAS is on.
	 * useSelfData is set only when the options do not ask for algo aggregation.
	 */
	private OlapConfig getOlapConfig(Options options) {
		OlapConfig config = new OlapConfig();
		config.BUILD_AUTOJOINFACTSQL = false;
		if (!options.getUseAlgoAgg()) {
			config.useSelfData = true;
		}
		config.FOREAS = true;
		return config;
	}

	/**
	 * Opens a connection whose fact data is read for cubeMemberMap, with metrics split by data
	 * type and aggregation flag; see createCubeInput. Null collections are first replaced by empty
	 * ones, so the helpers can iterate them without checks. The keys of noLeafMemberNeedToLeaf
	 * lead the cube's DimensionUsage list in the XML. funRefDim becomes the must-all list, whose
	 * dimensions get every view member in their tables. Rows from mainConnection's dimension
	 * tables are appended to the new ones.
	 */
	public AlgoConnection openConnection(IModelCacheHelper modelCache, Dataset dataset, Map<String, Long> viewMap,
			Map<String, Set<String>> cubeMemberMap, Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf,
			AlgoConnection mainConnection, List<FixMember> fixMembers, Map<String, Set<String>> refPropMap,
			List<String> funRefDim, List<String> ignoreDim, Options options,
			Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList,
			List<RuleCalcContext> convertRules) {
		if (viewMap == null) {
			viewMap = new HashMap<>(1);
		}
		if (noLeafMemberNeedToLeaf == null) {
			noLeafMemberNeedToLeaf = new HashMap<>(1);
		}
		if (fixMembers == null) {
			fixMembers = new ArrayList<>(1);
		}
		if (funRefDim == null) {
			funRefDim = new ArrayList<>(1);
		}
		if (ignoreDim == null) {
			ignoreDim = new ArrayList<>(1);
		}
		if (refPropMap == null) {
			refPropMap = new HashMap<>(1);
		}
		if (functionVirtualMap == null) {
			functionVirtualMap = new HashMap<>(16);
		}
		if (convertRules == null) {
			convertRules = new ArrayList<>(16);
		}

		String xml = createXml(modelCache, dataset, cubeMemberMap, noLeafMemberNeedToLeaf.keySet(), refPropMap);

		ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));

		Map<String, Set<String>> connectionMemberMap = new HashMap<>(16);
		Map<String, Long> baseViewMap = modelCache.getViewsByDataSet(dataset.getId());
		// Runs before the OlapConfig is built, and it calls options.setAgg while creating the fact
		// inputs. When the metrics form more than one group, options therefore no longer holds the
		// caller's agg value afterwards.
		Map<String, Object> param = getParam(modelCache, dataset, viewMap, baseViewMap, cubeMemberMap,
				noLeafMemberNeedToLeaf, mainConnection, fixMembers, refPropMap, funRefDim, ignoreDim,
				connectionMemberMap, options, functionVirtualMap, closeableList, convertRules);
		OlapConfig config = getOlapConfig(options);
		Connection connection = Driver.openConnection(inputStream, param, config);
		connection.setId(dataset.getId().toString());

		return new AlgoConnection(xml, param, connectionMemberMap, connection);
	}


	/**
	 * Builds the full parameter map: the fact inputs under cubeInput, then one DimensionInput per
	 * dimension keyed by its number. mustallDims is the funRefDim list passed in by
	 * openConnection.
	 */
	private Map<String, Object> getParam(IModelCacheHelper modelCache, Dataset dataset, Map<String, Long> viewMap,
			Map<String, Long> baseViewMap, Map<String, Set<String>> cubeMemberMap,
			Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf, AlgoConnection oldConnection,
			List<FixMember> fixMembers, Map<String, Set<String>> refProps, List<String> mustallDims,
			List<String> ignoreDim, Map<String, Set<String>> connectionMemberMap, Options options,
			Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList,
			List<RuleCalcContext> convertRules) {
		Map<String, Object> paramMap = new HashMap<>(8);

		Input[] cubeInputArr = createCubeInput(modelCache, dataset, viewMap, cubeMemberMap, noLeafMemberNeedToLeaf,
				fixMembers, ignoreDim, options, functionVirtualMap, closeableList, convertRules);
		paramMap.put("cubeInput", cubeInputArr);

		appendDimMemberToParamMap(modelCache, dataset, viewMap, baseViewMap, cubeMemberMap, oldConnection, refProps,
				mustallDims, ignoreDim, connectionMemberMap, paramMap, functionVirtualMap);
		return paramMap;
	}


	/**
	 * For each dimension in cubeMemberMap, builds a table whose columns match the Property columns
	 * createXml declares for it: fid and fnumber, then fparent, fweight, faggregate and fdate
	 * where the dimension has them, fignore for BudgetPeriod, and one integer column per
	 * referenced property. Real members come first, then one row per function virtual member.
	 * Every member number written as fnumber is recorded in connectionMemberMap for the caller.
	 */
	private void appendDimMemberToParamMap(IModelCacheHelper modelCache, Dataset dataset, Map<String, Long> viewMap,
			Map<String, Long> baseViewMap, Map<String, Set<String>> cubeMemberMap, AlgoConnection oldConnection,
			Map<String, Set<String>> refProps, List<String> mustallDims, List<String> ignoreDim,
			Map<String, Set<String>> connectionMemberMap, Map<String, Object> paramMap,
			Map<String, Map<String, String>> functionVirtualMap) {
		MemberPropCache memberPropCache;
		if (functionVirtualMap == null) {
			functionVirtualMap = new HashMap<>(16);
		}
		// The property cache is loaded lazily, on the first dimension that has referenced
		// properties, and is then reused for the remaining dimensions.
		memberPropCache = null;
		for (Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
			String dimensionNum = entry.getKey();
			Dimension dimension = modelCache.getDimension(dimensionNum);

			// Shared with the caller through connectionMemberMap; it collects each number written
			// below.
			Set<String> memberSet = connectionMemberMap.computeIfAbsent(dimensionNum, v -> new HashSet<>(16));

			// Column order decides the cell order of every row below. A column added here needs a
			// matching Property in createXml and a branch in both row loops.
			List<Field> fields = Lists.newArrayListWithCapacity(10);
			fields.add(new Field("fid", DataType.StringType));
			fields.add(new Field("fnumber", DataType.StringType));
			if (dimension.isKeepTree()) {
				fields.add(new Field("fparent", DataType.StringType));
			}
			if (dimension.hasWeight()) {
				fields.add(new Field("fweight", DataType.IntegerType));
			}
			if (dimension.hasAggregate()) {
				fields.add(new Field("faggregate", DataType.IntegerType));
			}
			if (dimension.hasProperty()) {
				fields.add(new Field("fdate", DataType.LongType));
			}
			if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
				fields.add(new Field("fignore", DataType.BooleanType));
			}

			// props stays null when refProps has no entry for this dimension. The row loop below
			// checks for that before use.
			Set<String> props = new HashSet<>(1);
			if (refProps != null) {
				props = refProps.get(dimensionNum);
				if (CollectionUtils.isNotEmpty(props)) {
					memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
					for (String prop : props) {
						fields.add(new Field(prop, DataType.IntegerType));
					}
				}
			}

			List<Member> members;
			// Must-all and ignored dimensions list every member of their view. The others are
			// narrowed by fillMembers to the requested members plus their tree context.
			if (mustallDims != null && mustallDims.contains(dimensionNum)
					|| (ignoreDim != null && ignoreDim.contains(dimensionNum))) {
				members = modelCache.getMembers(viewMap.get(dimensionNum), dimensionNum);
			} else {
				members = fillMembers(modelCache, dataset, viewMap, baseViewMap, entry.getValue(), dimension);
			}
			List<Object[]> allMemberRows = Lists.newArrayListWithCapacity(members.size());

			// fid and fnumber both hold the member number, so the level key and the name property
			// agree.
			for (Member member : members) {
				Object[] memberRow = new Object[fields.size()];
				for (int i = 0; i < fields.size(); i++) {
					Field field = fields.get(i);
					if ("fid".equals(field.getName())) {
						memberRow[i] = member.getNumber();
					} else if ("fnumber".equals(field.getName())) {
						memberSet.add(member.getNumber());
						memberRow[i] = member.getNumber();
					} else if ("fparent".equals(field.getName())) {
						memberRow[i] = member.getParentNumber();
					} else if ("fweight".equals(field.getName())) {
						memberRow[i] = OlapUtils.getWeight(member);
					} else if ("faggregate".equals(field.getName())) {
						memberRow[i] = OlapUtils.getAggregate(member);
					} else if ("fdate".equals(field.getName())) {
						memberRow[i] = member.getPeriodDate().getTime();
					} else if ("fignore".equals(field.getName())) {
						memberRow[i] = MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(member.getSource());
					} else if (props != null && props.contains(field.getName()) && memberPropCache != null) {
						memberRow[i] = getPropValue(memberPropCache, dimensionNum, field.getName(),
								member.getNumber());
					}
				}
				allMemberRows.add(memberRow);
			}
			// 添加虚拟成员
			Map<String, String> memRelationMap = functionVirtualMap.get(dimensionNum);
			if (memRelationMap != null && !memRelationMap.isEmpty()) {
				for (Entry<String, String> memRelEntry : memRelationMap.entrySet()) {
					String srcMemNum = memRelEntry.getKey();
					String virMemNum = memRelEntry.getValue();
					Member srcMember = modelCache.getMember(dimensionNum, viewMap.get(dimensionNum), srcMemNum);
					Object[] memberRow = new Object[fields.size()];
					for (int i = 0; i < fields.size(); i++) {
						Field field = fields.get(i);
						if ("fid".equals(field.getName())) {
							memberRow[i] = virMemNum;
						} else if ("fnumber".equals(field.getName())) {
							memberSet.add(virMemNum);
							memberRow[i] = virMemNum;
						} else if ("fparent".equals(field.getName())) {
							memberRow[i] = srcMember.getParentNumber();
						} else if ("fweight".equals(field.getName())) {
							memberRow[i] = 0;
						} else if ("faggregate".equals(field.getName())) {
							memberRow[i] = 1;
						} else if ("fdate".equals(field.getName())) {
							memberRow[i] = new Date().getTime();
						} else if ("fignore".equals(field.getName())) {
							memberRow[i] = true;
						} else if (props.contains(field.getName())) {
							memberRow[i] = -1;
						}
					}
					allMemberRows.add(memberRow);
				}
			}

			DimensionInput dimensionInput = new DimensionInput();
			dimensionInput.setRowMeta(new RowMeta(fields.toArray(new Field[0])));
			dimensionInput.setMembers(allMemberRows);
			// Rows from the main connection's table for the same dimension are appended to
			// allMemberRows, the list handed to setMembers above.
			if (oldConnection != null && oldConnection.getParams().get(dimensionNum) != null) {
				allMemberRows.addAll(((DimensionInput) oldConnection.getParams().get(dimensionNum)).getMembers());
			}
			paramMap.put(dimensionNum, dimensionInput);
		}
	}

	/**
	 * A property cell holds the value's global order as an integer, or -1 when the member has no
	 * value for that property.
	 */
	private Integer getPropValue(MemberPropCache memberPropCache, String dimNum, String propNumber, String memNumber) {
		CustomPropertyValue propertyValue = memberPropCache.getPropertyValueByMemNumber(dimNum, propNumber, memNumber);
		if (propertyValue == null) {
			return -1;
		}
		return propertyValue.getGlobalOrder();
	}

	/**
	 * Picks the members of one dimension table. BudgetPeriod takes every member of the view, or of
	 * the dimension when the view is missing, whatever was requested. A tree dimension takes the
	 * requested members with their tree context. Any other dimension takes the requested numbers
	 * that exist in the view. The dimension's none member is always appended when it exists.
	 */
	private List<Member> fillMembers(IModelCacheHelper modelCache, Dataset dataset, Map<String, Long> viewMap,
			Map<String, Long> baseViewMap, Set<String> memberSet, Dimension dimension) {
		if (viewMap == null) {
			viewMap = modelCache.getViewsByDataSet(dataset.getId());
		}
		Long viewId = viewMap.get(dimension.getNumber());
		View view = dimension.getView(viewId);
		List<Member> filterMembers;
		if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
			List<Member> allMembers = view != null ? view.getAllMemberSort() : dimension.getAllMemberSort();
			filterMembers = allMembers;
		} else if (dimension.isKeepTree()) {
			// With no view configured for the dimension, the whole dimension serves as the tree.
			AbstractTree tree = view == null ? dimension : view;
			Set<String> filterSet = Sets.newHashSetWithExpectedSize(dimension.getAllMembers().size());

			filterMembers = normalFilter(modelCache, tree, filterSet, memberSet);

			// 过滤结果未覆盖的成员从基础视图补充
			Set<String> collect = filterMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
			// Requested numbers that normalFilter could not find in the chosen view, for example a
			// member outside a restricted view, are looked up in the dataset's base view instead.
			Set<String> strings = new HashSet<>(memberSet);
			strings.removeAll(collect);
			if (!strings.isEmpty()) {
				Long baseViewId = baseViewMap.get(dimension.getNumber());
				AbstractTree baseTree = baseViewId == null ? dimension : dimension.getView(baseViewId);
				for (String string : strings) {
					Member member = baseTree.getMember(string);
					// 脏数据
					if (member != null) {
						// The clone drops children and gets a null parent, so the added member
						// becomes a root in the table rather than pulling in an unrelated branch.
						// Numbers missing from the base view as well are skipped.
						Member member1 = member.cloneNoChild();
						// 不保留父级关系
						member1.setParentNumber(null);
						filterMembers.add(member1);
					}
				}
			}
		} else {
			// Flat dimensions take only the exact numbers requested; an unknown number adds
			// nothing.
			filterMembers = Lists.newArrayListWithExpectedSize(memberSet.size());
			for (String memberNumber : memberSet) {
				Member member = dimension.getMember(viewId, memberNumber);
				if (member != null) {
					filterMembers.add(member);
				}
			}
		}
		if (dimension.getMember(dimension.getNoneNumber()) != null) {
			filterMembers.add(dimension.getMember(dimension.getNoneNumber()));
		}
		return filterMembers;
	}

	/**
	 * For each requested number, collects the member, the members from its getAllMembers, then its
	 * parents from getParents. filterSet makes every member appear once, even when one request is
	 * a child or parent of another. A number missing from the tree is logged with the model
	 * version and skipped.
	 */
	private List<Member> normalFilter(IModelCacheHelper modelCache, AbstractTree dimension, Set<String> filterSet,
			Collection<String> refMembers) {
		List<Member> filters = Lists.newArrayListWithCapacity(dimension.getAllMembers().size());
		Member member = null;
		for (String memberNumber : refMembers) {
			member = dimension.getMember(memberNumber);
			if (member != null) {
				if (filterSet.add(member.getNumber())) {
					filters.add(member);
				}
				for (Member children : member.getAllMembers()) {
					if (children != null && filterSet.add(children.getNumber())) {
						filters.add(children);
					}
				}
				for (Member parent : dimension.getParents(memberNumber)) {
					if (parent != null && filterSet.add(parent.getNumber())) {
						filters.add(parent);
					}
				}
			} else {
				log.info("AlgoMdxEngine:member not found:dim:" + dimension.getNumber() + ",memNumber:" + memberNumber);
				modelCache.logModelVersion();
			}
		}
		return filters;
	}

	/**
	 * Builds the fact inputs for one right-side request. For a fixed metric it builds one input
	 * typed from that metric's data type. Otherwise it builds one input per data type group that
	 * has metrics, with memberInfo's metric entry replaced by that group during the build. For
	 * example, metrics {M1 CURRENCY, M2 TEXT} give a BigDecimalType input read for {M1} and a
	 * StringType input read for {M2}.
	 */
	private List<Input> createCubeInput(IModelCacheHelper modelCache, Long datasetId,
			Map<String, Set<String>> memberInfo, List<FixMember> fixMembers, List<String> selectDim, Dataset dataset,
			Map<String, Map<String, String>> finalFunctionVirtualMap, List<Closeable> closeableList) {
		List<Input> cubeInputs = new LinkedList<>();
		Set<String> metricNumbers = memberInfo.get(SysDimensionEnum.Metric.getNumber());
		// Default member per selected dimension, set only where the dimension has a none member;
		// the iterator receives it as defaultMemberMap.
		Map<String, String> defaultMemberMap = new HashMap<>();
		for (String dimNumber : selectDim) {
			Dimension dimension = modelCache.getDimension(dimNumber);
			if (dimension.getMember(dimension.getNoneNumber()) != null) {
				defaultMemberMap.put(dimNumber, dimension.getNoneNumber());
			}
		}
		if (!CollectionUtils.isNotEmpty(metricNumbers)) {
			FixMember fixMember = fixMembers.stream()
					.filter(e -> e.getDimNumber().equals(SysDimensionEnum.Metric.getNumber())).findFirst().get();
			Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), fixMember.getMemberNumber());
			MetricDataTypeEnum metricDataTypeEnum = MetricDataTypeEnum.getByIndex(member.getDatatype());
			// BigDecimalType is the fallback when the fixed metric's type is in no group of
			// dataTypeSetMap.
			DataType dataType = DataType.BigDecimalType;
			for (Entry<DataType, Set<MetricDataTypeEnum>> entry : dataTypeSetMap.entrySet()) {
				if (entry.getValue().contains(metricDataTypeEnum)) {
					dataType = entry.getKey();
					break;
				}
			}
			Input input = buildCubeInput(modelCache, datasetId, memberInfo, selectDim, defaultMemberMap, dataType,
					dataset, finalFunctionVirtualMap, closeableList);
			cubeInputs.add(input);
			return cubeInputs;
		}
		Set<Member> memberMembers = modelCache.getMembers(SysDimensionEnum.Metric.getNumber()).stream()
				.filter(mem -> metricNumbers.contains(mem.getNumber())).collect(Collectors.toSet());

		for (Entry<DataType, Set<MetricDataTypeEnum>> entry : dataTypeSetMap.entrySet()) {
			DataType dataType = entry.getKey();
			Set<MetricDataTypeEnum> metricEnums = entry.getValue();
			Set<String> newMetricNumbers = filterByMetricType(memberMembers, metricEnums);
			if (newMetricNumbers.isEmpty()) {
				continue;
			}
			// The shared memberInfo is overwritten per group, so the reader sees only that group's
			// metrics; the original set is put back after the loop.
			memberInfo.put(SysDimensionEnum.Metric.getNumber(), newMetricNumbers);
			Input input = buildCubeInput(modelCache, datasetId, memberInfo, selectDim, defaultMemberMap, dataType,
					dataset, finalFunctionVirtualMap, closeableList);
			cubeInputs.add(input);
		}
		memberInfo.put(SysDimensionEnum.Metric.getNumber(), metricNumbers);
		return cubeInputs;
	}

	/**
	 * Wraps one shrek read in a CubeInput2. Its row meta is the value column fvalue of the given
	 * type, then one string column per selected dimension, named and aliased by the dimension
	 * number. The foreign keys in createXml use the same names.
	 */
	private Input buildCubeInput(IModelCacheHelper modelCache, Long datasetId, Map<String, Set<String>> memberInfo,
			List<String> selectDim, Map<String, String> defaultMemberMap, DataType dataType, Dataset dataset,
			Map<String, Map<String, String>> finalFunctionVirtualMap, List<Closeable> closeableList) {
		Input input;
		List<Field> fields = new ArrayList<>(16);
		fields.add(new Field("fvalue", dataType));
		List<String> allDims = Arrays.asList(modelCache.getDimensionNums(datasetId));
		// Maps each dataset dimension number to its position plus one, so the dataset's first
		// dimension maps to 1 and the third to 3. CubeInputIterator receives this map together
		// with selectDim.
		Map<String, Integer> indexMap = IntStream.range(0, allDims.size()).boxed()
				.collect(Collectors.toMap(allDims::get, i -> i + 1));
		for (String dimNumber : selectDim) {
			Dimension dimension = modelCache.getDimension(dimNumber);
			String aliasDimNumber = getDimAlias(dimension);
			fields.add(new Field(aliasDimNumber, dimension.getNumber(), DataType.StringType, false));
		}
		RowMeta cubeRowMeta = new RowMeta(fields.toArray(new Field[0]));
		String cubeNumber = AlgoCalcUtils.getCubeNumber(modelCache.getDataSet(datasetId));

		BgmdOlapReader reader;
		// Reads on this dataset also receive the function virtual members, the closeable list and
		// the single-calc flag. Reads on another dataset get none of them.
		if (datasetId.equals(dataset.getId())) {
			reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber, memberInfo, allDims, dataset,
					finalFunctionVirtualMap, closeableList);
			reader.setSelectDims(allDims);
			reader.setFunctionVirtualMap(finalFunctionVirtualMap);
			reader.setSingleCalc(true);
		} else {
			reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber, memberInfo, allDims, null,
					null, null);
		}
		// FillDefaultValueConverter is registered before TypeDateValueConverter.
		reader.registerValueConverter(FillDefaultValueConverter.getInstance());
		reader.registerValueConverter(new TypeDateValueConverter(allDims, modelCache));
		CubeInputIterator cubeInputIterator = new CubeInputIterator(selectDim, indexMap, defaultMemberMap, reader);
		input = new CubeInput2(cubeRowMeta, cubeInputIterator);
		return input;
	}

	/**
	 * Builds the fact inputs for openConnection. Metrics are split first by data type group, then
	 * by the hasAgg flag. Each non-empty subset becomes one input, with options.setAgg set to
	 * match, because getQueryMap and the virtual-metric filter read that flag. For example, two
	 * aggregating numeric metrics and one non-aggregating text metric give two inputs. The metric
	 * entry of cubeMemberMap is replaced during each build and restored afterwards.
	 */
	private Input[] createCubeInput(IModelCacheHelper modelCache, Dataset dataset, Map<String, Long> viewMap,
			Map<String, Set<String>> cubeMemberMap, Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf,
			List<FixMember> fixMembers, List<String> ignoreDim, Options options,
			Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList,
			List<RuleCalcContext> convertRules) {
		List<CubeInput> cubeInputs = new ArrayList<>(2);
		Set<String> metricNumbers = cubeMemberMap.get(SysDimensionEnum.Metric.getNumber());
		if (CollectionUtils.isNotEmpty(metricNumbers)) {
			Set<Member> memberMembers = modelCache.getMembers(SysDimensionEnum.Metric.getNumber()).stream()
					.filter(mem -> metricNumbers.contains(mem.getNumber())).collect(Collectors.toSet());
			for (Entry<DataType, Set<MetricDataTypeEnum>> entry : dataTypeSetMap.entrySet()) {
				DataType dataType = entry.getKey();
				Set<MetricDataTypeEnum> metricEnums = entry.getValue();
				Set<String> newMetricNumbers = filterByMetricType(memberMembers, metricEnums);
				// 把度量按照聚合和不聚合来区分
				Set<String> aggMetSet = newMetricNumbers.stream().filter(
								metNumber -> modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metNumber).hasAgg())
						.collect(Collectors.toSet());
				Set<String> unAggMetSet = newMetricNumbers.stream().filter(metNumber -> !aggMetSet.contains(metNumber))
						.collect(Collectors.toSet());
				// setAgg must come before appendInCubeInput, which reads options.getAgg() while
				// expanding members.
				if (CollectionUtils.isNotEmpty(aggMetSet)) {
					options.setAgg(true);
					cubeMemberMap.put(SysDimensionEnum.Metric.getNumber(), aggMetSet);
					appendInCubeInput(modelCache, dataset, viewMap, cubeMemberMap, noLeafMemberNeedToLeaf, fixMembers,
							ignoreDim, cubeInputs, dataType, options, functionVirtualMap, closeableList, convertRules);
				}
				if (CollectionUtils.isNotEmpty(unAggMetSet)) {
					cubeMemberMap.put(SysDimensionEnum.Metric.getNumber(), unAggMetSet);
					options.setAgg(false);
					appendInCubeInput(modelCache, dataset, viewMap, cubeMemberMap, noLeafMemberNeedToLeaf, fixMembers,
							ignoreDim, cubeInputs, dataType, options, functionVirtualMap, closeableList, convertRules);
				}
			}
			cubeMemberMap.put(SysDimensionEnum.Metric.getNumber(), metricNumbers);
		} else {
			FixMember fixMember = fixMembers.stream()
					.filter(e -> e.getDimNumber().equals(SysDimensionEnum.Metric.getNumber())).findFirst().get();
			boolean hasAgg = modelCache
					.getMember(SysDimensionEnum.Metric.getNumber(), fixMember.getMemberNumber()).hasAgg();
			options.setAgg(hasAgg);
			// 固定度量时默认使用BigDecimalType
			appendInCubeInput(modelCache, dataset, viewMap, cubeMemberMap, noLeafMemberNeedToLeaf, fixMembers,
					ignoreDim, cubeInputs, DataType.BigDecimalType, options, functionVirtualMap, closeableList, convertRules);
		}
		return cubeInputs.toArray(new CubeInput[0]);
	}

	/**
	 * Adds one CubeInput for the current metric subset, or nothing when getQueryMap returns an
	 * empty map. The selected dimensions are the dataset's dimensions, in the dataset's order,
	 * that appear in cubeMemberMap. The fvalue column is followed by one column per selected
	 * dimension in that order, and the reader is given the same list.
	 */
	private void appendInCubeInput(IModelCacheHelper modelCache, Dataset dataset, Map<String, Long> viewMap,
			Map<String, Set<String>> cubeMemberMap, Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf,
			List<FixMember> fixMembers, List<String> ignoreDim, List<CubeInput> cubeInputs, DataType dataType,
			Options options, Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList,
			List<RuleCalcContext> convertRules) {
		List<Field> fields = new ArrayList<>(16);
		fields.add(new Field("fvalue", dataType));
		List<String> allDims = Arrays.asList(modelCache.getDimensionNums(dataset.getId()));
		List<String> selectDims = Lists.newArrayListWithExpectedSize(allDims.size());
		for (String dimNumber : allDims) {
			if (!cubeMemberMap.containsKey(dimNumber)) {
				continue;
			}
			selectDims.add(dimNumber);
			Dimension dimension = modelCache.getDimension(dimNumber);
			String aliasDimNumber = getDimAlias(dimension);
			fields.add(new Field(aliasDimNumber, dimension.getNumber(), DataType.StringType, false));
		}
		RowMeta cubeRowMeta = new RowMeta(fields.toArray(new Field[0]));

		Map<String, Set<String>> shrekQueryMemberMap = getQueryMap(modelCache, dataset, viewMap, cubeMemberMap,
				noLeafMemberNeedToLeaf, fixMembers, ignoreDim, options);
		if (shrekQueryMemberMap == null || shrekQueryMemberMap.isEmpty()) {
			return;
		}
		if (functionVirtualMap == null) {
			functionVirtualMap = new HashMap<>(16);
		}
		// Function virtual members are added to the query. A virtual metric is added only when its
		// source metric's hasAgg equals the current agg mode, so it is read with the same group as
		// its source. On other dimensions all virtual members are added.
		for (Entry<String, Map<String, String>> entry : functionVirtualMap.entrySet()) {
			String dimNumber = entry.getKey();
			Map<String, String> memberRelation = entry.getValue();
			if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
				for (Entry<String, String> memberMapEntry : memberRelation.entrySet()) {
					String srcMem = memberMapEntry.getKey();
					Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), srcMem);
					if (member != null && options.getAgg().equals(member.hasAgg())) {
						Set<String> queryMemSet = shrekQueryMemberMap.computeIfAbsent(dimNumber,
								k -> new HashSet<>(16));
						queryMemSet.add(memberMapEntry.getValue());
					}
				}
			} else {
				Set<String> queryMemSet = shrekQueryMemberMap.computeIfAbsent(dimNumber, k -> new HashSet<>(16));
				queryMemSet.addAll(memberRelation.values());
			}
		}
		String cubeNumber = AlgoCalcUtils.getCubeNumber(dataset);

		// Only the query map gains the virtual members; cubeMemberMap keeps the group's metrics as
		// set by the caller.
		BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber, shrekQueryMemberMap,
				selectDims, dataset,functionVirtualMap, closeableList);
		reader.setSelectDims(selectDims);
		reader.setFunctionVirtualMap(functionVirtualMap);
		reader.registerValueConverter(FillDefaultValueConverter.getInstance());
		reader.registerValueConverter(new TypeDateValueConverter(selectDims, modelCache));
		CubeInput cubeInput = new CubeInput(cubeRowMeta, reader);
		cubeInputs.add(cubeInput);
	}

	/**
	 * Keeps the numbers of the metrics whose data type index maps to one of the given enums.
	 */
	private Set<String> filterByMetricType(Set<Member> memberMembers, Set<MetricDataTypeEnum> metricEnums) {
		return memberMembers.stream().filter(member -> metricEnums.contains(MetricDataTypeEnum.getByIndex(member.getDatatype()))).map
				(BaseCache::getNumber).collect(Collectors.toSet());
	}

	/**
	 * Turns the cube member map into the member sets actually read from storage. It expands
	 * ignored dimensions to all members, expands budget periods and flagged non-leaf members by
	 * the agg mode, then pins each fixed dimension to its single member. Each set is a fresh copy,
	 * so these edits never reach cubeMemberMap. An empty map result tells appendInCubeInput to add
	 * no input.
	 */
	private Map<String, Set<String>> getQueryMap(IModelCacheHelper modelCache, Dataset dataset,
			Map<String, Long> viewMap, Map<String, Set<String>> cubeMemberMap,
			Map<String, Map<String, List<String>>> noLeafMemberNeedToLeaf, List<FixMember> fixMembers,
			List<String> ignoreDim, Options options) {

		Map<String, Set<String>> shrekQueryMemberMap = new HashMap<>(cubeMemberMap.size());

		for (Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
			String dimNumber = entry.getKey();
			Set<String> memNumbers;
			if (ignoreDim != null && ignoreDim.contains(dimNumber)) {
				// For an ignored Account dimension, only accounts whose dataset id equals this
				// dataset are kept, plus the member whose number equals the dimension number.
				if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
					List<Member> members = modelCache.getMembers(dimNumber);
					memNumbers = members.stream().filter(
									member1 -> dataset.getId().equals(member1.getDatasetId())
											|| SysDimensionEnum.Account.getNumber().equals(member1.getNumber()))
							.map(BaseCache::getNumber).collect(Collectors.toSet());
				} else {
					memNumbers = modelCache.getMembers(viewMap.get(dimNumber), dimNumber).stream()
							.map(BaseCache::getNumber).collect(Collectors.toSet());
				}
			} else {
				memNumbers = entry.getValue();
			}
			shrekQueryMemberMap.put(dimNumber, new HashSet<>(memNumbers));
		}
		// Aggregating reads replace each non-leaf period by its leaves, for example a parent P
		// with leaves P1 and P2 becomes {P1, P2}. Non-aggregating reads keep P and add P1 and P2.
		Set<String> budgetPeriods = shrekQueryMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
		if (CollectionUtils.isNotEmpty(budgetPeriods)) {
			if (options.getAgg()) {
				Set<String> newBudgetPeriods = new HashSet<>(16);
				for (String budgetPeriod : budgetPeriods) {
					Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriod);
					if (member.isLeaf()) {
						newBudgetPeriods.add(member.getNumber());
						continue;
					}
					List<String> leafOfNumbers = modelCache.getLeafOfNumbers(member);
					newBudgetPeriods.addAll(leafOfNumbers);
				}
				shrekQueryMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), newBudgetPeriods);
			} else {
				Set<String> newBudgetPeriods = new HashSet<>(16);
				for (String budgetPeriod : budgetPeriods) {
					Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriod);
					newBudgetPeriods.add(member.getNumber());
					if (!member.isLeaf()) {
						List<String> leafOfNumbers = modelCache.getLeafOfNumbers(member);
						newBudgetPeriods.addAll(leafOfNumbers);
					}
				}
				if (newBudgetPeriods.isEmpty()) {
					return Collections.emptyMap();
				} else {
					shrekQueryMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), newBudgetPeriods);
				}
			}
		}
		// In aggregating mode, each dimension listed in noLeafMemberNeedToLeaf also gets the
		// leaves of its non-leaf members. On Account only this dataset's own accounts are
		// expanded, and BudgetPeriod was handled above.
		if (options.getAgg()) {
			for (Entry<String, Set<String>> entry : shrekQueryMemberMap.entrySet()) {
				String dimNumber = entry.getKey();
				Set<String> memberSet = entry.getValue();
				if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
					continue;
				}
				if (noLeafMemberNeedToLeaf.containsKey(dimNumber)) {
					Set<String> leafSet = Sets.newHashSetWithExpectedSize(16);
					if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
						for (String member : memberSet) {
							Member cacheMember = modelCache.getMember(dimNumber, member);
							if (cacheMember != null
									&& dataset.getId().equals(cacheMember.getDatasetId())
									&& !cacheMember.isLeaf()) {
								leafSet.addAll(modelCache.getLeafOfNumbers(cacheMember));
							}
						}
					} else {
						for (String member : memberSet) {
							Member cacheMember = modelCache.getMember(dimNumber, viewMap.get(dimNumber), member);
							if (cacheMember != null && !cacheMember.isLeaf()) {
								leafSet.addAll(modelCache.getLeafOfNumbers(cacheMember));
							}
						}
					}
					memberSet.addAll(leafSet);
				}

			}
		}

		// Each listed non-leaf key is then swapped for its own member list. In aggregating mode
		// the key is removed and its list added only if the key was in the set. In non-aggregating
		// mode both the key and its list are added. Account keys that belong to another dataset
		// are skipped.
		for (Entry<String, Set<String>> entry : shrekQueryMemberMap.entrySet()) {
			String key = entry.getKey();
			Set<String> value = entry.getValue();

			Map<String, List<String>> stringListMap = noLeafMemberNeedToLeaf.get(key);

			if (MapUtils.isNotEmpty(stringListMap)) {
				for (Entry<String, List<String>> entry1 : stringListMap.entrySet()) {
					if (SysDimensionEnum.Account.getNumber().equals(key)) {
						String memberNum = entry1.getKey();
						Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), memberNum);
						if (member != null && !member.getDatasetId().equals(dataset.getId())) {
							continue;
						}
					}
					if (options.getAgg()) {
						boolean remove = value.remove(entry1.getKey());
						if (remove) {
							value.addAll(entry1.getValue());
						}
					} else {
						value.add(entry1.getKey());
						value.addAll(entry1.getValue());
					}
				}
			}
		}
		// Fixed members override whatever the steps above produced: each fixed dimension is read
		// at exactly one member.
		for (FixMember fixMember : fixMembers) {
			shrekQueryMemberMap.put(fixMember.getDimNumber(), Sets.newHashSet(fixMember.getMemberNumber()));
		}
		return shrekQueryMemberMap;
	}

	/**
	 * 按查询成员的年份前后各两年筛选期间成员，._inv 结尾的成员排在最后
	 */
	private static List<Member> filterBpMember(Dimension dimension, List<Member> allMembers,
			Collection<String> queryMembers) {
		// The year window collected below holds every year from two before the smallest queried
		// year to two after the largest.
		Set<Integer> periodSet = Sets.newLinkedHashSetWithExpectedSize(10);
		if (queryMembers.size() == 1
				&& queryMembers.iterator().next().equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
			return allMembers.stream()
					.filter(member -> SysDimensionEnum.BudgetPeriod.getNumber().equals(member.getNumber())).collect(
							Collectors.toList());
		} else if (queryMembers.size() == 1
				&& queryMembers.iterator().next().equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
			return allMembers;
		} else {
			// The query numbers, other than the dimension's own number, must have digits at
			// indexes 2 to 5. These are parsed as the year, and parseInt throws on anything else.
			// An empty result makes the max and min get calls throw.
			Set<Integer> years = queryMembers.stream()
					.filter(s -> !s.equals(SysDimensionEnum.BudgetPeriod.getNumber()))
					.map(e -> Integer.parseInt(e.substring(2, 6))).collect(Collectors.toSet());
			int maxYear = years.stream().max(Comparator.comparingInt(Integer::intValue)).get();
			int minYear = years.stream().min(Comparator.comparingInt(Integer::intValue)).get();
			// For example, queried years 2023 and 2025 give the window 2021 through 2027.
			for (int i = minYear - 2; i <= maxYear + 2; i++) {
				periodSet.add(i);
			}
			List<Member> filter = Lists.newLinkedList();
			List<Member> vxList = Lists.newLinkedList();
			// The member numbered like the dimension is always kept. Every other member's year is
			// parsed the same way and must fall inside the window.
			for (Member member : allMembers) {
				if (dimension.getNumber().equals(member.getNumber())) {
					filter.add(member);
				} else {
					int year = Integer.parseInt(member.getNumber().substring(2, 6));
					if (periodSet.contains(year)) {
						if (member.getNumber().endsWith("._inv")) {
							vxList.add(member);
						} else {
							filter.add(member);
						}
					}
				}
			}
			filter.addAll(vxList);
			return filter;
		}

	}

	/**
	 * Writes the schema XML for the connection. A Table parameter named cubeInput holds the facts
	 * and one Table parameter per dimension number holds its members, and these names are the keys
	 * of the parameter map. Each dimension is described with its hierarchy and level, followed by
	 * a cube over cubeInput with one usage per dimension and a single summed measure. Column names
	 * here must match the fields produced by appendDimMemberToParamMap and by the cube inputs.
	 */
	private String createXml(IModelCacheHelper modelCache, Dataset dataset, Map<String, Set<String>> cubeMemberMap,
			Set<String> mustallDims, Map<String, Set<String>> refProps) {
		Document doc = DocumentHelper.createDocument();
		Element schema = doc.addElement("Schema").addAttribute("name", "KDOLAP");

		// 先定义参数
		schema.addElement("Parameter").addAttribute("name", "cubeInput").addAttribute("type", "Table");
		for (Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
			String dimNum = entry.getKey();
			// 先定义参数
			schema.addElement("Parameter").addAttribute("name", dimNum).addAttribute("type", "Table");
			Dimension dimension = modelCache.getDimension(dimNum);
			// The dimension is named by its short number but reads the table named by its full
			// number, the same key used for its DimensionInput parameter.
			Element dimensionEle = schema.addElement("Dimension").addAttribute("name", dimension.getShortNumber())
					.addAttribute("primaryKey", "fid").addAttribute("table", dimension.getNumber());

			Element hierarchy = dimensionEle.addElement("Hierarchy")
					.addAttribute("name", dimension.getShortNumber() + " hierarchy");
			Element level = hierarchy.addElement("Level").addAttribute("name", dimension.getShortNumber() + " Level")
					.addAttribute("column", "fid");
			// fparent is declared only for tree dimensions, which are also the only ones whose
			// rows carry that column.
			if (dimension.isKeepTree()) {
				level.addAttribute("parentColumn", "fparent");
			}
			if (dimension.isOrder()) {
				level.addAttribute("orderBy", "fnumber");
			}
			// Every Property column here must exist in the dimension table's RowMeta, or the
			// column lookup fails when the schema is used.
			level.addElement("Property").addAttribute("name", "name").addAttribute("column", "fnumber");
			if (dimension.hasWeight()) {
				level.addElement("Property").addAttribute("name", "weight").addAttribute("column", "fweight");
			}
			if (dimension.hasAggregate()) {
				level.addElement("Property").addAttribute("name", "disableAgg").addAttribute("column", "faggregate");
			}
			if (dimension.hasProperty()) {
				level.addElement("Property").addAttribute("name", "date").addAttribute("column", "fdate");
			}
			if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
				level.addElement("Property").addAttribute("name", "ignore").addAttribute("column", "fignore");
			}
			if (refProps != null) {
				Set<String> props = refProps.get(dimNum);
				if (CollectionUtils.isNotEmpty(props)) {
					for (String prop : props) {
						level.addElement("Property").addAttribute("name", prop).addAttribute("column", prop);
					}
				}
			}
		}
		// DimensionUsage order: must-all dimensions present in the map come first, then
		// BudgetPeriod if present and not already placed, then the rest in map order. Each
		// dimension appears exactly once.
		Element cube = schema.addElement("Cube").addAttribute("name", dataset.getNumber()).addAttribute("table",
				"cubeInput");

		for (String needPreDim : mustallDims) {
			if (cubeMemberMap.containsKey(needPreDim)) {
				dimPutInXml(modelCache, cube, needPreDim);
			}
		}
		if (!mustallDims.contains(SysDimensionEnum.BudgetPeriod.getNumber())
				&& cubeMemberMap.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
			dimPutInXml(modelCache, cube, SysDimensionEnum.BudgetPeriod.getNumber());
		}
		for (Entry<String, Set<String>> entry : cubeMemberMap.entrySet()) {
			String dimNum = entry.getKey();
			if (!mustallDims.contains(dimNum) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)) {
				dimPutInXml(modelCache, cube, dimNum);
			}
		}

		// A single measure, va, sums the fvalue column that every cube input puts first.
		cube.addElement("Measure").addAttribute("name", "va").addAttribute("column", "fvalue").addAttribute("aggregator",
				"sum");
		return doc.asXML();
	}

	/**
	 * The foreign key is the dimension's alias column in the fact table, so it must equal the
	 * field name used when the cube inputs are built.
	 */
	private void dimPutInXml(IModelCacheHelper modelCache, Element cube, String dimNum) {
		Dimension dimension = modelCache.getDimension(dimNum);
		cube.addElement("DimensionUsage").addAttribute("name", dimension.getShortNumber()).addAttribute("foreignKey",
				getDimAlias(dimension));
	}

	/**
	 * The alias is simply the dimension number; fact column names and the XML foreign keys both
	 * come from here.
	 */
	private String getDimAlias(Dimension dimension) {
		return dimension.getNumber();
	}

}
