/*
 * Reads, writes, sandbox management and rule-driven calculation for a model's dataset against the
 * OLAP cube store. Plain reads and writes resolve the model cache through ModelCacheContext, turn
 * the dataset id into a cube number with AlgoCalcUtils and delegate to the BgmdShrekDao singleton,
 * wrapping rows into BGCell objects. singleCalc and algoCalc gather the members each dimension
 * needs across the main and related datasets and split off fixed dimensions. They then translate
 * each rule formula into left and right MDX, open algorithm connections, register member scopes
 * and scoped expressions, and run one MDX query. When no fixed member is a non-leaf, locked
 * combinations are excluded before the query and locked leaf values are restored after it. Saving
 * keeps leaf (or non-aggregating) cells, writes them in batches and clears the save context at the
 * end.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.algo.olap.Connection;
import kd.epm.eb.algo.olap.Cube;
import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.algo.olap.MemberScope;
import kd.epm.eb.algo.olap.MetadataAPI;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.impl.DimensionImpl;
import kd.epm.eb.algo.olap.impl.MemberImpl;
import kd.epm.eb.algo.olap.impl.MetadataAPIImpl;
import kd.epm.eb.algo.olap.impl.ScopeBuilderImpl;
import kd.epm.eb.algo.olap.mdx.FunDef;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCalcContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.calc.AlgoConnection;
import kd.epm.eb.olap.impl.calc.AlgoMdxEngine;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.func.func.AncestorExcludeNullFunDef;
import kd.epm.eb.olap.impl.func.func.ChildrenMemParFunDef;
import kd.epm.eb.olap.impl.func.func.ChildrenSetParFunDef;
import kd.epm.eb.olap.impl.func.func.FirstMemberSetParFunDef;
import kd.epm.eb.olap.impl.func.func.IsAttributeFunDef;
import kd.epm.eb.olap.impl.func.func.MemberPropertiesFilterFunDef;
import kd.epm.eb.olap.impl.func.func.ToNumberFunDef;
import kd.epm.eb.olap.impl.utils.OlapUtils;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance fields, only static final tables and a logger, so the one shared instance
 * returned by getInstance can serve every caller.
 */
public class OlapManager {

    private static final Log log = LogFactory.getLog(OlapManager.class);

    /**
     * Function definitions that addUserDefineFun registers on a connection's metadata API; all
     * seven are registered together as soon as any trigger name from the set below appears in a
     * rule's right-hand MDX.
     */
    private static final List<FunDefBase> USER_DEFINED_FUN_LIST = Lists.newArrayList(MemberPropertiesFilterFunDef.instance,
            ToNumberFunDef.instance, ChildrenMemParFunDef.instance, ChildrenSetParFunDef.instance,
            AncestorExcludeNullFunDef.instance, IsAttributeFunDef.instance,FirstMemberSetParFunDef.instance);

    // 右侧表达式中出现这些函数名时，需要向算法包注册自定义函数
    private static final Set<String> NEED_ADD_ALGO_USER_DEFINE_FUN = Sets.newHashSet("MemberPropertiesFilter",
            "ToNumber", "Children", "AncestorExcludeNull","IsAttribute","FirstMember");

    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance call, so the
     * singleton is created lazily and thread-safely without explicit locking.
     */
    private static class InnerClass {
        private static OlapManager instance = new OlapManager();
    }

    public static OlapManager getInstance() {
        return InnerClass.instance;
    }

    private OlapManager() {
    }

    /**
     * 创建数据沙盒
     */
    public void createSandbox(long modelId, long datasetId, String sandboxName) {
        // Model cache and cube number are resolved before the existence check; a second call with
        // the same sandbox name returns early through existSandbox instead of asking the DAO to
        // create it again.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String cubeNumber = AlgoCalcUtils.getCubeNumber(datasetId);

        // 存在的时候直接返回
        if (existSandbox(modelId, datasetId, sandboxName)) {
            return;
        }

        log.info("createSandbox modelId:{} datasetId:{} sandboxName:{}", modelId, datasetId, sandboxName);
        BgmdShrekDao.getInstance().createSandbox(modelCache.getModelobj(), cubeNumber, sandboxName);
    }

    /**
     * 删除数据沙盒
     *
     * @param modelId
     * @param datasetId
     * @param sandboxName
     */
    public void dropSandbox(long modelId, long datasetId, String sandboxName) {
        // Unlike createSandbox there is no existence check here, so what happens for a sandbox
        // that does not exist is decided by BgmdShrekDao.dropSandbox.
        log.info("dropSandbox modelId:{} datasetId:{} sandboxName:{}", modelId, datasetId, sandboxName);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String cubeNumber = AlgoCalcUtils.getCubeNumber(datasetId);

        BgmdShrekDao.getInstance().dropSandbox(modelCache.getModelobj(), cubeNumber, sandboxName);
    }

    /**
     * 是否存在数据沙盒
     *
     * @param modelId
     * @param datasetId
     * @param sandboxName
     * @return
     */
    public boolean existSandbox(long modelId, long datasetId, String sandboxName) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String cubeNumber = AlgoCalcUtils.getCubeNumber(datasetId);

        // Existence is checked on the model object held by the cache, for the cube number derived
        // from the dataset id, the same pair createSandbox and dropSandbox use.
        return BgmdShrekDao.getInstance().existSandbox(modelCache.getModelobj(), cubeNumber, sandboxName);
    }

    /**
     * Dimension validation happens inside queryReader, so a request that lacks members for any
     * dataset dimension throws before a row is read; every row is then materialized into memory,
     * which is why callers with large slices use queryReader directly.
     */
    public List<BGCell> queryList(QueryRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());

        // 如果维度没有指定，则选取所有维度
        List<String> selectDims = getSelectDims(request, modelCache);

        List<BGCell> datas = Lists.newArrayList();

        // try-with-resources closes the reader even when BGCells.of throws part way through the
        // rows.
        try (BgmdOlapReader reader = queryReader(request)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();

                // 跳过首列为空的行
                if (row[0] == null) {
                    continue;
                }

                // BGCells.of maps row columns to dimensions by position in selectDims.
                BGCell cell = BGCells.of(row, selectDims);
                datas.add(cell);
            }
        }

        return datas;
    }

    /**
     * Same read path as queryList but with distinct rows and null/default values excluded, and it
     * opens the reader itself instead of going through queryReader; rows are not filtered on a
     * null first column here.
     */
    public List<BGCell> queryDistinctList(QueryRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        // checkDimension also strips blank member numbers from the request's own sets, so the
        // reader receives the cleaned member map.
        checkDimension(request.getMemberInfo(), modelCache.getDimensionList(request.getDatasetId()));
        String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
        // 如果维度没有指定，则选取所有维度
        List<String> selectDims = getSelectDims(request, modelCache);

        List<BGCell> datas = Lists.newArrayList();

        OlapReadOption olapReadOption = new OlapReadOption();
        olapReadOption.setUseDistinct(true);
        olapReadOption.setExcludeNullOrDefault(true);
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance()
                .read(modelCache.getModelobj(), cubeNumber, request.getMemberInfo(), selectDims, olapReadOption)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // ofDistinct is used because distinct rows carry dimension members without the
                // value column layout that BGCells.of expects.
                BGCell cell = BGCells.ofDistinct(row, selectDims);
                datas.add(cell);
            }
        }
        return datas;
    }

    /**
     * 查询指定叶子的值
     ***/
    public List<BGCell> queryLeafList(QueryRequest request) {
        // Reads like queryList, but the read option asks the store to leave out results of dynamic
        // calculation, so only stored leaf values come back.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());

        List<String> selectDims = getSelectDims(request, modelCache);

        List<BGCell> datas = Lists.newArrayList();

        OlapReadOption olapReadOption = new OlapReadOption();
        olapReadOption.setExcludeDynamicCalcResult(true);
        try (BgmdOlapReader reader = queryReader(request, olapReadOption)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // 跳过首列为空的行
                if (row[0] == null) {
                    continue;
                }
                BGCell cell = BGCells.of(row, selectDims);
                datas.add(cell);
            }
        }
        return datas;
    }

    /**
     * Convenience overload with default read options.
     */
    public BgmdOlapReader queryReader(QueryRequest request) {
        return queryReader(request, new OlapReadOption());
    }

    /**
     * Returns an open reader; the caller owns it and must close it, as the list methods above do
     * with try-with-resources.
     */
    public BgmdOlapReader queryReader(QueryRequest request, OlapReadOption readOption) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());

        // Throws KDBizException naming each dataset dimension that has no non-blank member in the
        // request; blank entries are removed from the request's sets as a side effect.
        checkDimension(request.getMemberInfo(), modelCache.getDimensionList(request.getDatasetId()));

        String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());

        List<String> selectDims = getSelectDims(request, modelCache);

        return BgmdShrekDao.getInstance()
                .read(modelCache.getModelobj(), cubeNumber, request.getMemberInfo(), selectDims, readOption);
    }

    public List<BGCell> singleCalc(AlgoCalcRequest request) {
        // 1.单规则
        RuleDto ruleDto = request.getRules().get(0);
        log.info(StrUtils.format("singleCalc-rule: {}", ruleDto.getNumber()));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(request.getDatasetId());

        if (null == request.getViewMap()) {
            request.setViewMap(modelCache.getViewsByDataSet(dataSet.getId()));
        }

        // Per dataset id, maps each selected dimension the dataset does not contain to that
        // dimension's none member; filled further down once the selected dimensions are known.
        Map<Long, Map<String, Member>> fillInDefaultMap = new HashMap<>();

        // 数据集维度列表
        List<Dimension> datasetDimList = modelCache.getDimensionList(request.getDatasetId());
        // 分析模型维度列表
        List<Dimension> bizModelDimList = modelCache.getDimensionListByBusModel(
                modelCache.getBusModelByDataSet(request.getDatasetId()));

        // 用于保存主数据集、关联数据集在每个维度上的所有成员
        Map<String, Set<String>> cubeIncludeMemberMap = bizModelDimList.stream()
                .collect(Collectors.toMap(BaseCache::getNumber, v -> new HashSet<>()));
        // 用于保存关联的数据集结构
        List<QueryRequest> rightRefMemberMap = new ArrayList<>();

        // 2.连接成员切片
        List<String> needAllQueryDimension = getFunRefDim(request.getRules());
        // 分析主数据集、关联数据集的每个维度上涉及到的成员
        analyzeConnectionMember(request, ruleDto, cubeIncludeMemberMap, rightRefMemberMap, modelCache, request.getOptions());
        // 过滤掉没有选取成员的维度
        cubeIncludeMemberMap = cubeIncludeMemberMap.entrySet().stream()
                .filter(entry -> entry.getValue() != null && !entry.getValue().isEmpty())
                .collect(Collectors.toMap(Entry::getKey, Entry::getValue));

        // 3.生成固定维度
        String calcDimNumber = AlgoCalcUtils.genCalcDimNumber(modelCache, request.getRules());
        // 规则引用的维度属性
        Map<String, Set<String>> refPropMap = getRefProp(request.getRules());
        // Decides which dimensions are held at a single member; their members are then removed
        // from the map so the connection is built over the remaining dimensions.
        List<FixMember> fixMemberList = AlgoCalcUtils.genFixMembers(calcDimNumber, cubeIncludeMemberMap,
                refPropMap, needAllQueryDimension);
        Set<String> fixDimSet = fixMemberList.stream()
                .map(FixMember::getDimNumber)
                .collect(Collectors.toSet());

        // 过滤掉固定维的所有成员
        cubeIncludeMemberMap = cubeIncludeMemberMap.entrySet().stream()
                .filter(entry -> !fixDimSet.contains(entry.getKey()))
                .collect(Collectors.toMap(Entry::getKey, Entry::getValue));

        // 上面将固定维筛选出来，那么参与查询的维度为全部的维度 - 固定维度 - 计算维度
        List<String> bizModelSelectDim = bizModelDimList.stream().map(BaseCache::getNumber)
                .filter(cubeIncludeMemberMap::containsKey)
                .collect(Collectors.toList());

        // The function returned by getDefaultFillIn ignores its key and uses the captured dataset
        // id; computeIfAbsent means a related dataset that repeats the main dataset, or another
        // related one, is not computed twice.
        fillInDefaultMap.computeIfAbsent(dataSet.getId(),
                getDefaultFillIn(modelCache, dataSet.getId(), bizModelSelectDim));
        rightRefMemberMap.forEach(
                e -> fillInDefaultMap.computeIfAbsent(e.getDatasetId(),
                        getDefaultFillIn(modelCache, e.getDatasetId(), bizModelSelectDim)));

        // 4.规则上下文转换
        Environment env = new Environment();
        // An empty other-cube map and needLink false are passed because this path builds one
        // combined connection rather than linked per-dataset connections.
        List<RuleCalcContext> convertRules = convertRule(request, calcDimNumber, fixDimSet,
                new HashMap<>(16), modelCache, fillInDefaultMap, false, env);

        // 5.初始化连接
        List<Closeable> closeableList = Lists.newArrayListWithExpectedSize(16);
        // Opens one connection that covers the main dataset and all related query requests
        // together, receiving the environment's virtual function map filled during convertRule.
        AlgoConnection mainAlgoConn = AlgoMdxEngine.getInstance()
                .singleOpenConnection(modelCache, dataSet, request.getViewMap(),
                        cubeIncludeMemberMap, rightRefMemberMap, fixMemberList, refPropMap, bizModelSelectDim,
                        needAllQueryDimension, request.getOptions(), env.getFunctionVirtualMap(), closeableList,
                        convertRules);
        Connection mainConn = mainAlgoConn.getConnection();

        try {
            // 数据集维度列表
            Set<String> datasetContainsDim = datasetDimList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            // 固定维度有非末级
            boolean fixMemberHasNotLeaf = AlgoCalcUtils.fixMemberHasNotLeaf(fixMemberList, datasetContainsDim, request.getViewMap(), modelCache);
            // 6.执行计算
            MetadataAPI api = mainConn.getMetadataAPI();

            // Runs before any scoped expression is registered on this metadata API.
            addUserDefineFun(convertRules, api);

            for (RuleCalcContext rule : convertRules) {
                MemberScope memberScope = getMemberScope(modelCache, fixDimSet,
                        request.getMemberInfo(), calcDimNumber, rule, request.getOptions());
                // A null scope means the rule's members intersect to nothing on some dimension, so
                // the rule has nothing to compute in this request.
                if (memberScope == null) {
                    continue;
                }
                kd.epm.eb.algo.olap.LeafFeature leafFeature = rule.getRuleDto().getLeafFeature();
                // Example: a rule marked NOTLEAF with a fixed period that is a summary member is
                // registered with LeafFeature.ALL; otherwise the rule's own leaf feature is used.
                if (rule.getRuleDto().getNewLeafFeature() == LeafFeature.NOTLEAF && fixMemberHasNotLeaf) {
                    leafFeature = kd.epm.eb.algo.olap.LeafFeature.ALL;
                }

                // No expressions means every query dimension was the calc dimension, a fixed
                // dimension or skipped; the rule then runs over a default scope built from one
                // query dimension, which here is rebuilt and added again for each such rule.
                if (CollectionUtils.isEmpty(memberScope.getMemberExpressions())) {
                    MemberScope defaultMemberScope = genDefaultMemberScope(modelCache,
                            request.getMemberInfo(), fixDimSet, calcDimNumber);
                    api.addMemberSope(defaultMemberScope);

                    api.addScopedMemberExpression(rule.getMdxLeft(), defaultMemberScope.getName(),
                            rule.getMdxRight(), leafFeature);
                } else {
                    api.addMemberSope(memberScope);
                    api.addScopedMemberExpression(rule.getMdxLeft(), memberScope.getName(), rule.getMdxRight(), leafFeature);
                }
            }

            // Locked member combinations are handed to the algorithm package before the query so
            // it does not calculate them.
            if (!fixMemberHasNotLeaf) {
                // 传入数据锁
                putInDataLock(request, modelCache, mainConn, fixMemberList);
            }

            // 7.封装MDX执行
            String mdxSql = AlgoCalcUtils.genMdxQuerySql(modelCache,
                    dataSet.getNumber(), request.getMemberInfo(), fixMemberList, bizModelSelectDim);

            // The registered scoped expressions are evaluated while this query executes.
            MdxResult mdxResult = AlgoMdxEngine.getInstance().executeMdxQuery(mainConn, mdxSql, null);

            // 8.返回结果
            List<BGCell> cells = BGCells.of(mdxResult, fixMemberList, datasetDimList);

            // Locked leaf cells get their stored values back, so calculation does not change them
            // in the result.
            if (!fixMemberHasNotLeaf) {
                putInOldCellByDataLock(request, modelCache, cells);
            }
            return cells;

        } catch (StackOverflowError error) {
            log.error(error);
            throw new KDBizException(new ErrorCode("EB040100", ResManager.loadResFormat("业务规则执行存在迭代依赖导致执行错误，请检查报表关联的业务规则,%s",
                    "KDDataQueryThread_2", "epm-eb-olap", ruleDto.getNumber())));
        } finally {
            // The main connection is closed first, then each collected resource; every close
            // failure is logged and not rethrown, so one failing close does not stop the rest or
            // hide the original result or exception.
            try {
                mainConn.close();
            } catch (OlapException e) {
                log.error("budget-olap-log : ", e);
            }
            for (Closeable closeable : closeableList) {
                try {
                    if (closeable != null) {
                        closeable.close();
                    }
                } catch (IOException e) {
                    log.error("budget-olap-log : ", e);
                }
            }
        }
    }

    /***
     * 规则右侧用到自定义函数时，向算法包注册自定义函数
     * @param convertRules
     * @param api
     */
    private void addUserDefineFun(List<RuleCalcContext> convertRules, MetadataAPI api) {
        // Matching is a plain substring test on each rule's right-hand MDX; the loop stops at the
        // first trigger name found, and one hit registers the whole USER_DEFINED_FUN_LIST.
        if (CollectionUtils.isEmpty(convertRules) || api == null) {
            return;
        }
        boolean isUserDefineFun = false;
        for (String userDefineFun : NEED_ADD_ALGO_USER_DEFINE_FUN) {
            isUserDefineFun = convertRules.stream().anyMatch(e -> e.getMdxRight().contains(userDefineFun));
            if (isUserDefineFun) {
                break;
            }
        }
        if (!isUserDefineFun) {
            return;
        }
        // 通过反射调用addFunDef
        try {
            //添加自定义函数
            Class aClass = api.getClass();
            Method addFunDef = aClass.getDeclaredMethod("addFunDef", FunDef.class);
            for (FunDefBase funDefBase : USER_DEFINED_FUN_LIST) {
                addFunDef.invoke(api, funDefBase);
            }
        } catch (Exception e) {
            // Any reflective failure, whether the method is absent or the call throws, becomes a
            // KDBizException telling the user to have the calculation package upgraded.
            log.error("addFunDef_error:", e);
            throw new KDBizException(ResManager.loadKDString(
                    "平台计算包版本过低，请联系管理员升级。",
                    "AbstractOlapServiceCaller_17", "epm-eb-olap"));
        }

    }


    private Function<Long, Map<String, Member>> getDefaultFillIn(IModelCacheHelper modelCache, Long datasetId,
            List<String> bizModelSelectDim) {
        // Example: selected dimensions Entity, Account and Channel against a dataset that has only
        // Entity and Account yield a map holding Channel mapped to Channel's none member.
        return v -> {
            Map<String, Member> res = new HashMap<>();
            Set<String> datasetAllDims = modelCache.getDimensionMap(datasetId).keySet();
            for (String dimNumber : bizModelSelectDim) {
                if (!datasetAllDims.contains(dimNumber)) {
                    Dimension dimension = modelCache.getDimension(dimNumber);
                    res.put(dimNumber, dimension.getMember(dimension.getNoneNumber()));
                }
            }

            return res;
        };
    }

    /**
     * 分析主数据集、关联数据集的每个维度上涉及到的成员
     *
     * @param request            计算请求
     * @param rule               规则
     * @param cubeIncludeMemberMap    用于保存主数据集、关联数据集的每个维度上涉及到的成员(包含query请求的成员)
     * @param rightQueryRequest  关联数据集结构
     * @param modelCache         数据模型缓存
     * @param options            计算选项
     */
    private void analyzeConnectionMember(AlgoCalcRequest request, RuleDto rule,
            Map<String, Set<String>> cubeIncludeMemberMap,    // key:维度编码 value:涉及到的成员列表
            List<QueryRequest> rightQueryRequest,
            IModelCacheHelper modelCache,
            Options options) {

        // Fills cubeIncludeMemberMap, shared with the caller, with every member the calculation
        // can touch, and appends one QueryRequest per right-hand item describing what to read from
        // that item's dataset.
        Map<String, Set<String>> queryInfo = request.getMemberInfo();
        // 将query请求的成员全部放到 cubeIncludeMemberMap 中来
        queryInfo.forEach((k, v) -> cubeIncludeMemberMap.get(k).addAll(v));

        // key:右侧成员标识 value:每个维度对应的成员
        Map<String, Map<String, Set<String>>> rightPageMembers = rule.getRightPageMembers();
        List<RuleRightItemDto> ruleRightItemDtoList = rule.getRuleRightItemDto();
        // 是否有右侧项使用了平移
        boolean periodshift = rule.getRuleRightItemDto().stream().anyMatch(x -> x.isPeriodshift());
        // Returns here when the rule has no right-hand page members, so the finance-function
        // widening and calculated-reference members further down apply only to rules that have
        // them.
        if (!MapUtils.isNotEmpty(rightPageMembers)) {
            return;
        }
        for (Entry<String, Map<String, Set<String>>> entry : rightPageMembers.entrySet()) {
            Map<String, Set<String>> rightItem = entry.getValue(); // 每个维度对应的成员

            rightItem.forEach((k, v) -> cubeIncludeMemberMap.get(k).addAll(v));
            // findFirst().get() requires a right-hand item whose member key equals each
            // page-member key; without one it throws NoSuchElementException.
            RuleRightItemDto ruleRightItemDto = ruleRightItemDtoList.stream()
                    .filter(item -> entry.getKey().equals(item.getMemberKey())).findFirst().get();
            QueryRequest queryRequest = new QueryRequest();
            rightQueryRequest.add(queryRequest);

            String memberKey = entry.getKey();
            Set<String> acc = rightItem.get(SysDimensionEnum.Account.getNumber());
            Long rDataset;
            if (CollectionUtils.isEmpty(acc)) {
                //说明没有使用科目维度，就使用主数据集
                rDataset = request.getDatasetId();
            } else {
                // The item reads from the dataset of the first account in the set's iteration
                // order, falling back to the main dataset when that account carries no dataset id.
                rDataset = ObjectUtils.defaultIfNull(modelCache.getMember(SysDimensionEnum.Account.getNumber(), acc.iterator().next()).getDatasetId(), request.getDatasetId());
            }
            queryRequest.setDatasetId(rDataset);
            HashMap<String, Set<String>> memberInfo = new HashMap<>();
            queryRequest.setMemberInfo(memberInfo);
            String[] dimensionNums = modelCache.getDimensionNums(rDataset);

            // Builds the item's member map over every dimension of the chosen dataset: the item's
            // own members first, otherwise the query's members, otherwise the dimension's none
            // member.
            for (String dimensionNum : dimensionNums) {
                if (rightItem.containsKey(dimensionNum)) {
                    // 平移时扩展期间范围
                    if (periodshift && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum)) {
                        // With period shift the item's own periods are widened 120 periods each
                        // way through calcBp.
                        Integer min = -120;
                        Integer max = 120;
                        Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache, rightItem.get(dimensionNum), min, max);
                        memberInfo.put(dimensionNum, bpSet);
                    } else {
                        memberInfo.put(dimensionNum, rightItem.get(dimensionNum));
                    }

                } else {
                    if (queryInfo.containsKey(dimensionNum)) {

                        if (periodshift && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum)) {
                            Integer min;
                            Integer max;
                            Set<String> bpSet;
                            // With an offset for this item, query periods are first moved across
                            // the range between zero and the offset, then that set is widened by
                            // 120 each way; example offset -12 gives min -12 and max 0 for the
                            // first call.
                            if (rule.getOffsetMap().containsKey(memberKey)) {
                                Integer offset = rule.getOffsetMap().get(memberKey);
                                min = Math.min(offset, 0);
                                max = Math.max(offset, 0);
                                bpSet = AlgoCalcUtils.calcBp(modelCache,
                                        queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()), min, max);

                                min = -120;
                                max = 120;
                                bpSet = AlgoCalcUtils.calcBp(modelCache, bpSet, min, max);

                            } else {
                                min = -120;
                                max = 120;
                                bpSet = AlgoCalcUtils.calcBp(modelCache,
                                        queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()), min, max);
                            }

                            memberInfo.put(dimensionNum, bpSet);
                        } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum)
                                && rule.getOffsetMap().containsKey(memberKey)) {
                            // Without period shift, an item offset widens the query periods by the
                            // range bounded by zero and the offset; offset 3 gives min 0 and max
                            // 3, offset -2 gives min -2 and max 0.
                            Integer offset = rule.getOffsetMap().get(memberKey);
                            Integer min = Math.min(offset, 0);
                            Integer max = Math.max(offset, 0);
                            Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache,
                                    queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()), min, max);
                            memberInfo.put(dimensionNum, bpSet);
                        } else {
                            memberInfo.put(dimensionNum, queryInfo.get(dimensionNum));
                        }
                    } else {
                        // Dimensions that neither the item nor the query names are read at their
                        // none member.
                        memberInfo.put(dimensionNum, Sets.newHashSet(
                                modelCache.getDimension(dimensionNum).getNoneNumber()));
                    }

                }
            }

        }

        // 使用了财务识别函数时，期间范围向前扩展24期
        if (haveFinanceFun(rule)) {
            // Finance recognition functions widen the query periods by 24 back to 0, both in the
            // cube map and in every related request built above.
            Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache,
                    queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()), -24, 0);

            cubeIncludeMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).addAll(bpSet);
            rightQueryRequest.forEach(q -> {
                Set<String> reqBpSet = q.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
                // Sets.union returns a view over both sets rather than a copied set, so each
                // request's period entry now reflects both the original periods and bpSet.
                q.getMemberInfo().put(SysDimensionEnum.BudgetPeriod.getNumber(), Sets.union(reqBpSet, bpSet));
            });
        }

        Map<String, Set<String>> calcRefMember = rule.getCalcRefMember();
        if (MapUtils.isNotEmpty(calcRefMember)) {
            // Members referenced by calculated members are added so the connection includes them
            // even when neither the query nor a right-hand item names them.
            calcRefMember.forEach((k, v) -> cubeIncludeMemberMap.get(k).addAll(v));
        }
    }

    public List<BGCell> algoCalc(AlgoCalcRequest request) {
        // 规则转换为rule context
        List<RuleDto> rules = request.getRules();

        // With no rules the request falls back to a plain read of stored values over the same
        // model, dataset and members.
        if (CollectionUtils.isEmpty(rules)) {
            log.warn("规则为空，不计算,直接查原始数");
            QueryRequest req = new QueryRequest(request.getModelId(),
                    request.getDatasetId(), request.getMemberInfo());
            return queryList(req);
        }
        List<String> ruleNumbers = rules.stream().map(RuleDto::getNumber).collect(Collectors.toList());
        log.info(StrUtils.format("algoCalc-rules: {}", StrUtils.join(",", ruleNumbers)));
        // 规则去重
        Map<String, RuleDto> ruleDtoMap = Maps.newHashMapWithExpectedSize(rules.size());
        for (RuleDto rule : rules) {
            ruleDtoMap.put(rule.getNumber(), rule);
        }
        rules = Lists.newArrayList(ruleDtoMap.values());
        request.setRules(rules);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(request.getDatasetId());

        // The dataset's views are stored into the request so connections, leaf checks and
        // restoring locked values use one view map.
        if (null == request.getViewMap()) {
            request.setViewMap(modelCache.getViewsByDataSet(dataSet.getId()));
        }

        //只保留数值类型的度量
        Map<String, Set<String>> queryInfo = request.getMemberInfo();
        // Metric members whose data type is not numeric are dropped, and the filtered set replaces
        // the entry in the request's own member map; if none remain, checkDimension below reports
        // the metric dimension when the dataset has it.
        Set<String> metricNumbers = queryInfo.get(SysDimensionEnum.Metric.getNumber());
        Dimension metricDimension = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
        if (metricNumbers != null) {
        Set<String> filterSet = metricNumbers.stream()
                .filter(metricNumber -> MetricDataTypeEnum.isNumber(metricDimension.getMember(metricNumber).getDatatype()))
                .collect(Collectors.toSet());
        queryInfo.put(SysDimensionEnum.Metric.getNumber(), filterSet);
        }

        // Validates after the metric filter and removes blank member numbers in place.
        checkDimension(queryInfo, modelCache.getDimensionList(request.getDatasetId()));

        // 主连接选中成员
        Map<String, Set<String>> mainMemberMap = Maps.newHashMap();
        // 右表数据集 和 选中成员
        Map<Long, Map<String, Set<String>>> rightCubeMap = Maps.newHashMap();
        // Filled by analyzeConnectionMember with, per dimension, non-leaf member numbers mapped to
        // their leaf numbers; passed to every connection that is opened.
        Map<String,Map<String,List<String>>> noLeafMemberNeedToLeaf = Maps.newHashMap();
        analyzeConnectionMember(request, mainMemberMap, rightCubeMap,noLeafMemberNeedToLeaf, modelCache, request.getOptions());
        Map<String, Set<String>> refPropMap = getRefProp(rules);
        List<String> funRefDim = getFunRefDim(rules); //需要直接全部的维度
        List<String> ignoreDim = getIgnoreDim(rules);
        String calcDimNumber = AlgoCalcUtils.genCalcDimNumber(modelCache, rules);

        //所有右表 的所有成员
        Map<String, Set<String>> otherCubeAllMembers = new HashMap<>(16);
        for (Entry<Long, Map<String, Set<String>>> entry : rightCubeMap.entrySet()) {
            Map<String, Set<String>> value = entry.getValue();
            for (Entry<String, Set<String>> entry2 : value.entrySet()) {
                otherCubeAllMembers.computeIfAbsent(entry2.getKey(), v -> new HashSet<>(16))
                        .addAll(entry2.getValue());
            }
        }

        // 找到整合的固定维
        List<FixMember> fixMembers = AlgoCalcUtils
                .genFixMembers(calcDimNumber, mainMemberMap, otherCubeAllMembers, refPropMap, funRefDim);
        //当前算包固定维
        Set<String> fixDimension = fixMembers.stream()
                .map(FixMember::getDimNumber).collect(Collectors.toSet());

        //删除主表的固定维
        fixMembers.forEach(fixMember -> mainMemberMap.remove(fixMember.getDimNumber()));

        Map<Long, Set<String>> otherCubeFixDimension = new HashMap<>(16);
        Map<Long, List<FixMember>> otherCubeFixMembers = new HashMap<>(16);

        // Each related dataset gets fixed members from its own member map, with the ignored
        // dimensions as the last argument where the main cube used the function-referenced ones.
        for (Entry<Long, Map<String, Set<String>>> entry : rightCubeMap.entrySet()) {
            Long rDateSetId = entry.getKey();
            Map<String, Set<String>> rightMemberMap = entry.getValue();
            List<FixMember> rFixMembers = AlgoCalcUtils.genFixMembers(calcDimNumber, rightMemberMap,
                    refPropMap, ignoreDim);
            rFixMembers.forEach(fixMember -> rightMemberMap.remove(fixMember.getDimNumber()));

            otherCubeFixMembers.put(rDateSetId, rFixMembers);
            otherCubeFixDimension.put(rDateSetId, rFixMembers
                    .stream()
                    .map(FixMember::getDimNumber)
                    .collect(Collectors.toSet()));
        }

        // context转换
        Environment env = new Environment();
        // needLink true and a null fill-in map because each related dataset gets its own linked
        // connection rather than default none members.
        List<RuleCalcContext> convertRules =
                convertRule(request, calcDimNumber, fixDimension, otherCubeFixDimension, modelCache, null, true, env);

        // Every opened connection is recorded here so the finally block can close it and the error
        // path can log its cube structure.
        List<Connection> connectionList = Lists.newArrayListWithExpectedSize(16);
        List<Closeable> closeableList = Lists.newArrayListWithExpectedSize(16);

        try {
            // The main connection carries the rules and the environment's virtual function map; it
            // has no parent connection.
            AlgoConnection mainAlgoConn = AlgoMdxEngine.getInstance()
                    .openConnection(modelCache, dataSet, request.getViewMap(), mainMemberMap, noLeafMemberNeedToLeaf,
                            null, fixMembers, refPropMap, funRefDim, ignoreDim, request.getOptions(),
                            env.getFunctionVirtualMap(), closeableList, convertRules);
            Connection mainConn = mainAlgoConn.getConnection();

            connectionList.add(mainConn);

            // 构建主连接与关联连接的link关系
            for (Entry<Long, Map<String, Set<String>>> entry : rightCubeMap.entrySet()) {
                Long rDateSetId = entry.getKey();
                Dataset rDataSet = DatasetServiceHelper.getInstance().getDataSet(rDateSetId);
                Map<String, Set<String>> rightMemberMap = entry.getValue();
                List<FixMember> rFixMembers = otherCubeFixMembers.get(rDateSetId);
                rFixMembers.forEach(fixMember -> rightMemberMap.remove(fixMember.getDimNumber()));

                // Related connections receive the main connection as parent and no rules or
                // function map; each is registered on the main connection as a link under its own
                // connection id.
                AlgoConnection rConn = AlgoMdxEngine.getInstance()
                        .openConnection(modelCache, rDataSet, request.getViewMap(), rightMemberMap, noLeafMemberNeedToLeaf,
                                mainAlgoConn, rFixMembers, refPropMap, funRefDim, ignoreDim, request.getOptions(),
                                null, closeableList, null);
                // addLink makes the related cube reachable by id from MDX evaluated on the main
                // connection.
                mainConn.addLink(rConn.getConnection().getId(), rConn.getConnection());
                connectionList.add(rConn.getConnection());
            }

            // 固定维度有非末级
            boolean fixMemberHasNotLeaf = AlgoCalcUtils.fixMemberHasNotLeaf(fixMembers, request.getViewMap(), modelCache);

            MetadataAPI api = mainConn.getMetadataAPI();
            addUserDefineFun(convertRules, api);

            // Created lazily and shared, so the default scope is added to the metadata API once no
            // matter how many rules have empty scope expressions.
            MemberScope defaultMemberScope = null;
            for (RuleCalcContext rule : convertRules) {
                MemberScope memberScope = getMemberScope(modelCache, fixDimension,
                        request.getMemberInfo(), calcDimNumber, rule, request.getOptions());

                if (memberScope == null) {
                    // 公式范围为空
                    continue;
                }
                // A NOTLEAF rule is widened to ALL when any fixed member is a non-leaf, as in
                // singleCalc.
                kd.epm.eb.algo.olap.LeafFeature leafFeature = rule.getRuleDto().getLeafFeature();
                if (rule.getRuleDto().getNewLeafFeature() == LeafFeature.NOTLEAF && fixMemberHasNotLeaf) {
                    leafFeature = kd.epm.eb.algo.olap.LeafFeature.ALL;
                }

                if (CollectionUtils.isEmpty(memberScope.getMemberExpressions())) {
                    if (defaultMemberScope == null) {
                        defaultMemberScope = genDefaultMemberScope(modelCache, request.getMemberInfo(), fixDimension,
                                calcDimNumber);
                        api.addMemberSope(defaultMemberScope);
                    }

                    String mdxRight = rule.getMdxRight();
                    api.addScopedMemberExpression(rule.getMdxLeft(), defaultMemberScope.getName(), mdxRight,
                            leafFeature);
                } else {
                    api.addMemberSope(memberScope);

                    String mdxRight = rule.getMdxRight();
                    api.addScopedMemberExpression(rule.getMdxLeft(), memberScope.getName(), mdxRight, leafFeature);

                }

            }

            if (!fixMemberHasNotLeaf) {
                // 传入数据锁
                putInDataLock(request, modelCache, mainConn, fixMembers);
            }

            // The MDX cube name is looked up from the request's dataset id.
            Long bizModelId = request.getDatasetId();
            String mdxCubeName = modelCache.getDataSetNumberByDataSet(bizModelId);
            // queryInfo is the request's member map, already filtered to numeric metrics and
            // stripped of blank members.
            String mdxSql = AlgoCalcUtils.genMdxQuerySql(modelCache, mdxCubeName, queryInfo, fixMembers);
            try {
                MdxResult mdxResult = AlgoMdxEngine.getInstance().executeMdxQuery(mainConn, mdxSql, null);

                List<BGCell> cells = BGCells.of(mdxResult, fixMembers, modelCache.getDimensionList(bizModelId));

                if (!fixMemberHasNotLeaf) {
                    // 数据锁定的单元格恢复原值
                    putInOldCellByDataLock(request, modelCache, cells);
                }
                return cells;
            } catch (StackOverflowError error) {
                log.error(error);
                Set<String> collect = convertRules.stream().map(v -> v.getRuleDto().getNumber()).collect(Collectors.toSet());
                throw new KDBizException(new ErrorCode("EB040100", ResManager.loadResFormat("业务规则执行存在迭代依赖导致执行错误，请检查报表关联的业务规则,%s",
                        "KDDataQueryThread_2", "epm-eb-olap", collect)));
            } catch (Exception e) {
                modelCache.logModelVersion();
                logConnectionList(connectionList);
                throw e;
            }
        } finally {
            // Connections are closed before the collected resources; each failure is logged and
            // the loop continues.
            for (Connection connection : connectionList) {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (OlapException e) {
                    log.error("budget-olap-log : ", e);
                }
            }
            for (Closeable closeable : closeableList) {
                try {
                    if (closeable != null) {
                        closeable.close();
                    }
                } catch (IOException e) {
                    log.error("budget-olap-log : ", e);
                }
            }
        }
    }


    // 将数据锁定的成员组合传入算法包，禁止计算
    private void putInDataLock(AlgoCalcRequest request, IModelCacheHelper modelCache, Connection olapConn, List<FixMember> fixMembers) {
        // Passes the algorithm package the locked member combinations it must not calculate,
        // expressed only over the lock dimensions that are not fixed.
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(
                modelCache, request.getDatasetId());

        // With no lock entries for the dataset nothing is set on the metadata API.
        if (dataLockCache.isEmpty()) {
            return;
        }

        Map<String, FixMember> fixMemberMap = fixMembers.stream()
                .collect(Collectors.toMap(FixMember::getDimNumber, v -> v));
        // Positions in this list (BudgetPeriod 0, Version 1, DataType 2, AuditTrail 3, Entity 4)
        // are the positions of the members array passed to isDataLock below.
        List<String> disableCalcDimMembers = Lists.newArrayList(
                SysDimensionEnum.BudgetPeriod.getShortNumber(),
                SysDimensionEnum.Version.getShortNumber(),
                SysDimensionEnum.DataType.getShortNumber(),
                SysDimensionEnum.AuditTrail.getShortNumber(),
                SysDimensionEnum.Entity.getShortNumber()
        );
        List<String> realDisableCalcDimMembers = new ArrayList<>(16);
        Map<String, Integer> dimNumberToIndex = new HashMap<>(); // 维度编码 -> index
        Map<String, Set<String>> checkDataLockMap = new HashMap<>(16);
        for (int i = 0; i < disableCalcDimMembers.size(); i++) {
            String dimShortNumber = disableCalcDimMembers.get(i);
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByShortNumber(dimShortNumber);
            // An unknown short number returns at once, leaving the metadata API's disable lists
            // unset.
            if (dimensionEnum == null) {
                return;
            }
            LinkedHashSet<String> memberNumbers = new LinkedHashSet<>();
            // A fixed dimension contributes its single fixed member; the others contribute every
            // leaf of the cube dimension and are recorded with their position for the output
            // arrays.
            if (fixMemberMap.containsKey(dimensionEnum.getNumber())) {
                FixMember fixMember = fixMemberMap.get(dimensionEnum.getNumber());
                memberNumbers.add(fixMember.getMemberNumber());
            } else {
                realDisableCalcDimMembers.add(dimShortNumber);
                dimNumberToIndex.put(dimShortNumber, i);
                // The cube dimension is looked up by short number and must be a DimensionImpl to
                // iterate its leaves.
                DimensionImpl dimension = (DimensionImpl) olapConn.getSchemaReader().getCube().getDimension(dimShortNumber);
                Iterator<kd.epm.eb.algo.olap.Member> iterator = dimension.leafMemberIterator();
                while (iterator.hasNext()) {
                    kd.epm.eb.algo.olap.Member member = iterator.next();
                    String memberNumber = member.getName();
                    memberNumbers.add(memberNumber);
                }
            }
            checkDataLockMap.put(dimShortNumber, memberNumbers);
        }

        // Each entry holds, in realDisableCalcDimMembers order, the members of one locked
        // combination on the non-fixed dimensions.
        LinkedList<String[]> disableCalcMembers = new LinkedList<>();
        // Reused for every combination; the nested loops overwrite positions 0 to 4 in place.
        String[] members = new String[5];
        if (MapUtils.isNotEmpty(checkDataLockMap)) {
            String bpShortNumber = SysDimensionEnum.BudgetPeriod.getShortNumber();
            String versionShortNumber = SysDimensionEnum.Version.getShortNumber();
            String dtShortNumber = SysDimensionEnum.DataType.getShortNumber();
            String atShortNumber = SysDimensionEnum.AuditTrail.getShortNumber();
            String entityShortNumber = SysDimensionEnum.Entity.getShortNumber();

            Set<String> bpNumbers = checkDataLockMap.get(bpShortNumber);
            Set<String> versionNumbers = checkDataLockMap.get(versionShortNumber);
            Set<String> dataTypeNumbers = checkDataLockMap.get(dtShortNumber);
            Set<String> auditTrailNumbers = checkDataLockMap.get(atShortNumber);
            Set<String> entityNumbers = checkDataLockMap.get(entityShortNumber);
            // Checks the Cartesian product of the five member sets, so the number of isDataLock
            // calls is the product of their sizes.
            for (String bpNumber : bpNumbers) {
                members[0] = bpNumber;
                for (String versionNumber : versionNumbers) {
                    members[1] = versionNumber;
                    for (String dtNumber : dataTypeNumbers) {
                        members[2] = dtNumber;
                        for (String atNumber : auditTrailNumbers) {
                            members[3] = atNumber;
                            for (String entityNumber : entityNumbers) {
                                members[4] = entityNumber;
                                if (dataLockCache.isDataLock(members)) {
                                    // A fresh array is built because members keeps changing;
                                    // example: period and version fixed gives indexes 2, 3 and 4,
                                    // and a locked combination P1, V1, D1, A1, E1 becomes D1, A1,
                                    // E1.
                                    String[] _members = new String[realDisableCalcDimMembers.size()];
                                    for (int i = 0; i < realDisableCalcDimMembers.size(); i++) {
                                        String dimNumber = realDisableCalcDimMembers.get(i);
                                        Integer index = dimNumberToIndex.get(dimNumber);
                                        _members[i] = members[index];
                                    }
                                    disableCalcMembers.add(_members);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The metadata API must be a MetadataAPIImpl, since the disable setters are called on that
        // class.
        MetadataAPIImpl metadataAPI = (MetadataAPIImpl) olapConn.getMetadataAPI();
        metadataAPI.setDisableCalcDimMembers(realDisableCalcDimMembers);
        metadataAPI.setDisableCalcMembers(disableCalcMembers);
    }

    private void putInOldCellByDataLock(AlgoCalcRequest request, IModelCacheHelper modelCache, List<BGCell> cells) {

        // Re-reads the stored values for the request's members and writes them back into
        // calculated leaf cells that the checker reports as locked; non-leaf cells are left as
        // calculated.
        IDataLockChecker checker = DataLockService.getInstance().getChecker(request.getModelId(), request.getDatasetId());
        QueryRequest oldReq = new QueryRequest(request.getModelId(),
                request.getDatasetId(), request.getMemberInfo());
        // The read uses the request's full member info and the shared instance, so it passes
        // through queryReader's dimension check.
        List<BGCell> oldCells = getInstance().queryList(oldReq);

        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
        // Cells are keyed by getKey2 over the dataset dimensions; when two stored cells share a
        // key the first one read is kept.
        Map<String, BGCell> oldCellMap = oldCells
                .stream()
                .collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        for (BGCell cell : cells) {
            if (!isLeaf(modelCache, request.getViewMap(), cell)) {
                // 非叶子节点,就不需要填充
                continue;
            }

            // 数据锁定的叶子单元格恢复原值
            if (checker.isDataLock(cell.getMemberMap())) {
                String key = cell.getKey2(dimensionList);
                BGCell oldCell = oldCellMap.get(key);
                // A locked leaf with no stored value is cleared to null instead of keeping the
                // calculated value.
                if (oldCell == null) {
                    cell.setValue(null);
                    continue;
                }
                cell.setValue(oldCell.getValue());
            }
        }
    }

    /**
     * Writes one error-level log line per connection listing, for each dimension, the unique names
     * of its default hierarchy members followed by its real members.
     */
    private void logConnectionList(List<Connection> connectionList) {
        if (connectionList == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Connection connection : connectionList) {
            // The builder is reset per connection so each log line holds a single cube's
            // structure.
            sb.setLength(0);
            sb.append("cubeStructure：number（")
                    .append(connection.getId())
                    .append("),structure-----");
            Cube cube = connection.getSchemaReader().getCube();
            kd.epm.eb.algo.olap.Dimension[] dimensions = cube.getDimensions(true);
            for (kd.epm.eb.algo.olap.Dimension dimension : dimensions) {
                sb.append("dimNum:")
                        .append(dimension.getName());
                sb.append(",")
                        .append("mems:");

                // Requires a DimensionImpl, and MemberImpl for every member, since both casts are
                // unchecked at compile time.
                Map<Integer, kd.epm.eb.algo.olap.Member> realMemberMap = ((DimensionImpl) dimension).getRealMapOrderToMember();
                Hierarchy defaultHierarchy = dimension.getDefaultHierarchy();
                IMemberList members = defaultHierarchy.getMembers();
                Iterator iterator = members.iterator();
                while (iterator.hasNext()) {
                    MemberImpl next = (MemberImpl) iterator.next();
                    appendMembers(sb, next);
                }

                sb.append("realMember:");
                for (Entry<Integer, kd.epm.eb.algo.olap.Member> entry : realMemberMap.entrySet()) {
                    MemberImpl next = (MemberImpl) entry.getValue();
                    appendMembers(sb, next);
                }
            }
            log.error("budget-olap-log : {}", sb.toString());
        }
    }

    private void appendMembers(StringBuilder sb, MemberImpl next) {
        // Each member's unique name is followed by a comma, so the list ends with a trailing
        // comma.
        sb.append(next.getUniqueName())
                .append(",");
    }

    private Set<String> getMultyMemberDim(
            Map<String, Set<String>> mainMemberMap,
            Map<Long, Map<String, Set<String>>> rightCubeMap) {
        // Returns the dimensions whose members, pooled across the main map and every related map,
        // number more than one; example: Entity E1 in the main map and E2 in a related map gives
        // Entity, while E1 in both does not.
        Set<String> indexSet = new HashSet<>(mainMemberMap.keySet());
        for (Entry<Long, Map<String, Set<String>>> longMapEntry : rightCubeMap.entrySet()) {
            Map<String, Set<String>> value = longMapEntry.getValue();
            indexSet.addAll(value.keySet());
        }
        List<Map<String, Set<String>>> values = Lists.newLinkedList();
        values.add(mainMemberMap);
        values.addAll(rightCubeMap.values());
        Set<String> hasCollectMember = Sets.newHashSet();

        for (String index : indexSet) {
            Set<String> members = Sets.newHashSet();
            for (Map<String, Set<String>> value : values) {
                Set<String> strings = value.get(index);
                if (strings != null) {
                    members.addAll(strings);
                }
            }
            if (members.size() > 1) {
                // 选择了多个成员
                hasCollectMember.add(index);
            }
        }

        return hasCollectMember;
    }

    // 汇总所有规则引用的维度属性
    private Map<String, Set<String>> getRefProp(
            List<RuleDto> convertRules
    ) {
        // Merges each rule's referenced properties per dimension; rules without any add nothing,
        // and an empty rule list yields an empty map.
        Map<String, Set<String>> allDimRefProp = Maps.newHashMapWithExpectedSize(1);

        for (RuleDto rule : convertRules) {
            Map<String, Set<String>> dimRefProp = rule.getDimRefProp();
            if (MapUtils.isNotEmpty(dimRefProp)) {
                for (Entry<String, Set<String>> entry : dimRefProp.entrySet()) {
                    allDimRefProp.computeIfAbsent(entry.getKey(), v -> new HashSet<>(1))
                            .addAll(entry.getValue());
                }
            }
        }

        return allDimRefProp;
    }

    private List<String> getFunRefDim(
            List<RuleDto> rules
    ) {

        // Function-referenced dimensions are appended as they come and may repeat, while
        // calculated-reference dimensions are added only when not already in the list; example:
        // items referring to Entity twice plus calc refs on Entity and Account give Entity,
        // Entity, Account.
        List<String> funRefDimList = Lists.newArrayListWithExpectedSize(1);
        for (RuleDto convertRule : rules) {
            for (RuleRightItemDto ruleRightItemDto : convertRule.getRuleRightItemDto()) {
                List<String> skipDimList = ruleRightItemDto.getFunctionRefDimList();
                if (CollectionUtils.isNotEmpty(skipDimList)) {
                    funRefDimList.addAll(skipDimList);
                }
            }
            Map<String, Set<String>> calcRefMember = convertRule.getCalcRefMember();
            if (MapUtils.isNotEmpty(calcRefMember)) {
                Set<String> refDimSet = calcRefMember.keySet();
                for (String refDim : refDimSet) {
                    if (!funRefDimList.contains(refDim)) {
                        funRefDimList.add(refDim);
                    }
                }
            }
        }

        return funRefDimList;
    }

    private List<String> getIgnoreDim(
            List<RuleDto> convertRules
    ) {

        // Concatenates the skip-dimension lists of every right-hand item of every rule, duplicates
        // included.
        List<String> ignoreDimList = Lists.newArrayListWithExpectedSize(1);
        for (RuleDto convertRule : convertRules) {
            for (RuleRightItemDto ruleRightItemDto : convertRule.getRuleRightItemDto()) {
                List<String> skipDimList = ruleRightItemDto.getSkipDimList();
                if (CollectionUtils.isNotEmpty(skipDimList)) {
                    ignoreDimList.addAll(skipDimList);
                }
            }
        }

        return ignoreDimList;
    }

    private MemberScope genDefaultMemberScope(IModelCacheHelper modelCache,
            Map<String, Set<String>> memberInfo, Set<String> fixDimension, String calcDimNumber) {
        // Query dimensions are sorted by member count, smallest first, and only the first one that
        // is neither the calc dimension nor fixed is added, then the loop breaks; example: Period
        // 1 member (fixed), Entity 3, Account 10 (calc) gives a scope on Entity alone.
        ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
        List<Entry<String, Set<String>>> collect = memberInfo.entrySet()
                .stream().sorted(Comparator.comparingInt(c -> c.getValue().size()))
                .collect(Collectors.toList());

        for (Entry<String, Set<String>> entry : collect) {
            String dimNumber = entry.getKey();
            if (calcDimNumber.equals(dimNumber) || fixDimension.contains(dimNumber)) {
                continue;
            }
            Dimension dimension = modelCache.getDimension(dimNumber);
            String memberScope = genMemberScope(entry.getValue(), dimension);
            scopeBuilder.addExpression(dimension.getShortNumber(), memberScope);
            break;
        }

        // When every query dimension is the calc dimension or fixed, the scope is built with this
        // name and no expression.
        scopeBuilder.setName("defaultMemberScope");
        return scopeBuilder.build();

    }

    /**
     * 分析主数据集、关联数据集的每个维度上涉及到的成员
     *
     * @param request            计算请求
     * @param mainMemberMap      用于保存主数据集的每个维度上涉及到的成员
     * @param rightCubeMap       用于保存关联的数据集结构
     * @param noLeafMemberNeedToLeaf       记录需要展开为叶子的非叶子成员
     * @param modelCache         数据模型缓存
     * @param options            计算选项
     */
    private void analyzeConnectionMember(AlgoCalcRequest request,
            Map<String, Set<String>> mainMemberMap,   // key:维度编码 value:涉及到的成员列表
            Map<Long, Map<String, Set<String>>> rightCubeMap,   //Long : 每个右表的id  key：该右表的数据集上的维度的编码   value：该右表选择的成员
            Map<String,Map<String,List<String>>> noLeafMemberNeedToLeaf,   // key:维度编码 value:非叶子成员编码 -> 叶子成员编码
            IModelCacheHelper modelCache,
            Options options) {

        // Fills three caller-owned maps: members of the main dataset, members per related dataset,
        // and non-leaf members to expand into leaves; query members are copied into new sets, so
        // the request's sets are not changed here.
        Map<String, Set<String>> queryInfo = request.getMemberInfo();
        Map<String, Long> viewMap = request.getViewMap();

        // 将请求的成员列表全部放入主数据集
        queryInfo.forEach((k, v) -> mainMemberMap.put(k, Sets.newHashSet(v)));

        // 遍历所有规则
        for (RuleDto rule : request.getRules()) {
            List<RuleRightItemDto> ruleRightItemDto = rule.getRuleRightItemDto();
			//map的key：右侧成员标识  value：每个维度对应的成员
            Map<String, Map<String, Set<String>>> rightPageMembers = rule.getRightPageMembers();
            if (MapUtils.isNotEmpty(rightPageMembers)) {
                for (Entry<String, Map<String, Set<String>>> entry : rightPageMembers.entrySet()) {
					String memberKey = entry.getKey();
					Map<String, Set<String>> rightItem = entry.getValue(); // 每个维度对应的成员
                    // The matching right-hand item is optional here; without one, the period-shift
                    // widening below is skipped for this item.
                    Optional<RuleRightItemDto> optional = ruleRightItemDto.stream()
                            .filter(item -> memberKey.equals(item.getMemberKey())).findFirst();
					// 获取右侧项上对应的科目
                    Set<String> acc = rightItem.get(SysDimensionEnum.Account.getNumber());
                    Long rDataset;
					// 如果科目上没设置，那么就用主数据集
                    if (CollectionUtils.isEmpty(acc)) {
                        rDataset = request.getDatasetId();
                    } else {
						// 取第一个科目
						String firstAccount = acc.iterator().next();
						// 用该科目所属的数据集
						rDataset = ObjectUtils.defaultIfNull(modelCache.getMember(SysDimensionEnum.Account.getNumber(), firstAccount).getDatasetId(), request.getDatasetId());
                    }

					// 当前保存成员的map
                    Map<String, Set<String>> currentMemberMap;
					// 如果是主数据集
                    if (rDataset.equals(request.getDatasetId())) {
                        // For the main dataset, the item's members merge into mainMemberMap; when
                        // the options ask for algorithm aggregation each member is expanded into
                        // all its detail members plus itself.
                        currentMemberMap = mainMemberMap;
						// key是维度编码、value是设置的成员
                        rightItem.forEach((k, v) -> {
                            if (options != null && BooleanUtils.isTrue(options.getUseAlgoAgg())) {
                                for (String s : v) {
									mainMemberMap.computeIfAbsent(k, val -> Sets.newHashSet())
											.addAll(getAllLeafMemberAndSelf(modelCache, k, s, viewMap,
													rule.getOffsetMap().containsKey(memberKey)));	// 该成员的所有明细成员及自身
								}
                            } else {
                                mainMemberMap.computeIfAbsent(k, val -> Sets.newHashSet())
                                        .addAll(v);
                            }
                        });
                    } else {
						// 其他数据集上保存的成员Map
						currentMemberMap = rightCubeMap.get(rDataset);
						// 待放入该数据集的成员
                        Map<String, Set<String>> needPutInMap = new HashMap<>();
						// 该数据集的所有维度
                        String[] dimensionNums = modelCache.getDimensionNums(rDataset);
                        rightItem.forEach((k, v) -> {
                            if (options != null && BooleanUtils.isTrue(options.getUseAlgoAgg())) {
                                for (String s : v) {
                                    needPutInMap.computeIfAbsent(k, val -> Sets.newHashSet())
                                            .addAll(getAllLeafMemberAndSelf(modelCache, k, s, viewMap,
                                            rule.getOffsetMap().containsKey(memberKey)));
								}
                            } else {
                                needPutInMap.computeIfAbsent(k, val -> Sets.newHashSet())
                                        .addAll(v);
                            }
						});

                        // 补齐右侧项未指定的维度，优先取主数据集的成员
                        for (String dimensionNum : dimensionNums) {
                            // Dimensions of the related dataset that the item leaves open take a
                            // copy of the main dataset's members, so later changes to the main map
                            // do not reach them.
                            if (!needPutInMap.containsKey(dimensionNum)) {
                                Set<String> mainSelect = mainMemberMap.get(dimensionNum);
                                if (mainSelect == null) {
									// 如果主数据集没有该维度，就用维度编码填充
									needPutInMap.put(dimensionNum, Sets.newHashSet(dimensionNum));
                                } else {
                                    needPutInMap.put(dimensionNum, new HashSet<>(mainSelect));
                                }
                            }
                        }

                        // 不为空说明其他数据集在之前的规则已经有创建了
                        if (currentMemberMap == null) {
                            rightCubeMap.put(rDataset, needPutInMap);
                            currentMemberMap = needPutInMap;
                        } else {
                            for (Entry<String, Set<String>> entry2 : needPutInMap.entrySet()) {
                                currentMemberMap.get(entry2.getKey()).addAll(entry2.getValue());
                            }
                        }
                    }

                    if (rule.getOffsetMap().containsKey(memberKey)) {
                        // The range spans every offset in the rule, not just this item's; example
                        // offsets -3 and 2 widen the query periods from -3 to 2.
                        Integer min = rule.getOffsetMap().values().stream().min(Comparator.comparingInt(Integer::intValue)).get();
                        Integer max = rule.getOffsetMap().values().stream().max(Comparator.comparingInt(Integer::intValue)).get();
                        Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache,
                                queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()), min, max);

						// 加入偏移后的期间成员
						currentMemberMap.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(),
								v -> Sets.newHashSet()).addAll(bpSet);

						// 获取该数据集下所有维度对应的视图
                        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(rDataset);
                        // Non-leaf members of the item, looked up in the target dataset's views,
                        // are recorded with their leaf numbers so the connection can expand them;
                        // members already recorded for the dimension are not looked up again.
                        for (Entry<String, Set<String>> entry1 : rightItem.entrySet()) {
                            String dimNumber = entry1.getKey();
                            Set<String> memNumberSet = entry1.getValue();
                            Map<String, List<String>> dimNeedToLeafMap = noLeafMemberNeedToLeaf.get(dimNumber);
                            for (String memNumber : memNumberSet) {
                                if(dimNeedToLeafMap == null || !dimNeedToLeafMap.containsKey(memNumber)){
                                    Long viewId = viewsByDataSet.get(dimNumber);
                                    Member member = modelCache.getMember(dimNumber, viewId, memNumber);
                                    if(member != null && !member.isLeaf()){
                                        if(dimNeedToLeafMap == null){
                                            dimNeedToLeafMap = new HashMap<>(16);
                                            noLeafMemberNeedToLeaf.put(dimNumber,dimNeedToLeafMap);
                                        }
                                        dimNeedToLeafMap.put(member.getNumber(),modelCache.getLeafOfNumbers(member));
                                    }
                                }

                            }
                        }
                    }

                    // 平移时扩展期间范围
                    if (optional.isPresent() &&  optional.get().isPeriodshift() ) {
                        // Period shift widens the item's own periods by 120 each way, or the query
                        // periods when the item names none, into the map of the dataset this item
                        // reads.
                        Integer min = -120;
                        Integer max = 120;
                        Set<String> periodSet = rightItem.get(SysDimensionEnum.BudgetPeriod.getNumber());
                        Set<String> bpSet;
                        if (CollectionUtils.isEmpty(periodSet)) {
                            bpSet = AlgoCalcUtils.calcBp(modelCache,
                                    queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()), min, max);
                        } else {
                            bpSet = AlgoCalcUtils.calcBp(modelCache, periodSet, min, max);
                        }

                        currentMemberMap.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(),
                                v -> Sets.newHashSet()).addAll(bpSet);

                        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(rDataset);
                        for (Entry<String, Set<String>> entry1 : rightItem.entrySet()) {
                            String dimNumber = entry1.getKey();
                            Set<String> memNumberSet = entry1.getValue();
                            Map<String, List<String>> dimNeedToLeafMap = noLeafMemberNeedToLeaf.get(dimNumber);
                            for (String memNumber : memNumberSet) {
                                if(dimNeedToLeafMap == null || !dimNeedToLeafMap.containsKey(memNumber)){
                                    Long viewId = viewsByDataSet.get(dimNumber);
                                    Member member = modelCache.getMember(dimNumber, viewId, memNumber);
                                    if(member != null && !member.isLeaf()){
                                        if(dimNeedToLeafMap == null){
                                            dimNeedToLeafMap = new HashMap<>(16);
                                            noLeafMemberNeedToLeaf.put(dimNumber,dimNeedToLeafMap);
                                        }
                                        dimNeedToLeafMap.put(member.getNumber(),modelCache.getLeafOfNumbers(member));
                                    }
                                }

                            }
                        }
                    }
                }
            }

            // 使用了财务识别函数时，期间范围向前扩展24期
            if (haveFinanceFun(rule)) {
                Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache,
                        queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()), -24, 0);
                mainMemberMap.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), v -> Sets.newHashSet())
                        .addAll(bpSet);
            }

            Map<String, Set<String>> calcRefMember = rule.getCalcRefMember();
            if (MapUtils.isNotEmpty(calcRefMember)) {
                for (Entry<String, Set<String>> entry : calcRefMember.entrySet()) {
                    // get requires the main map to hold each calculated-reference dimension
                    // already, which the copied query members provide.
                    mainMemberMap.get(entry.getKey()).addAll(entry.getValue());
                }
            }
        }
    }

    public boolean haveFinanceFun(RuleDto rule) {
        // 函数为空不处理
        if (rule.getFunctions() == null || rule.getFunctions().isEmpty()) {
            return false;
        }
        for (RuleFunction function : rule.getFunctions()) {
            if ("RecognitionP".equals(function.getFunctionName())
                    || "RecognitionPC".equals(function.getFunctionName())
                    || "RecognitionSP".equals(function.getFunctionName())) {
                return true;
            }

        }

        return false;
    }

    private Set<String> getAllLeafMemberAndSelf(IModelCacheHelper modelCache, String dimNumber, String memNumber,Map<String, Long> viewMap, boolean hasOffset) {
        // Detail members come from the view the request maps to the dimension; with an offset the
        // lookup goes through getMemberIncludeCosmic instead of getMember, both using the
        // all-detail-include range, and the member's own number is always added.
        Long viewId = viewMap.get(dimNumber);
		// 获取该成员的所有明细成员
        List<Member> detailChildren ;

        if(hasOffset){
            detailChildren = modelCache.getMemberIncludeCosmic(dimNumber,viewId,memNumber, RangeEnum.ALL_DETAIL_INCLUDE.getIndex());
        }else{
            detailChildren = modelCache.getMember(dimNumber,viewId,memNumber, RangeEnum.ALL_DETAIL_INCLUDE.getIndex());
        }
        // 明细成员编码
        Set<String> memNumberSet = detailChildren.stream()
                .map(BaseCache::getNumber).collect(Collectors.toSet());
        // 把成员自己也加进去
        memNumberSet.add(memNumber);

        return memNumberSet;
    }

    private List<RuleCalcContext> convertRule(AlgoCalcRequest request, String calcDimNumber, Set<String> fixDimension,
            Map<Long, Set<String>> otherCubeFixDimension, IModelCacheHelper modelCache,
            Map<Long, Map<String, Member>> fillInDefaultMap, boolean needLink, Environment env) {

        // 计算维度的查询成员
        Set<String> calcMemberSet = request.getMemberInfo().get(calcDimNumber);
        // The environment is shared across all rules: these values are set once, while the
        // rule-specific fields are overwritten in each loop pass before that rule's formula is
        // converted.
        env.setBizModelId(request.getDatasetId());
        env.setCalcDimNumber(calcDimNumber);
        env.setModelCache(modelCache);
        env.setFixDimension(fixDimension);
        env.setAnalyzeViewMap(request.getViewMap());

        env.setOtherCubeFixDimension(otherCubeFixDimension);
        env.setFillInDefaultMap(fillInDefaultMap);
        env.setNeedLink(needLink);

        List<RuleCalcContext> ruleList = Lists.newArrayListWithExpectedSize(request.getRules().size());

        /*
         * 计算维度为科目且不是规则主维度时：
         * 查询的科目成员与规则公式范围内的科目成员取交集，
         * 每个科目成员替换${account}生成一条规则上下文。
         */


        for (RuleDto ruleDto : request.getRules()) {
            // 当前规则
            env.setRuleDto(ruleDto);
            Long mainDimensionId = ruleDto.getMainDimensionId();

            // 主维度 编码
            String mainDimNumber = modelCache.getDimension(mainDimensionId).getNumber();
            env.setMainDimNumber(mainDimNumber);

            // 获取公式范围
            env.setLeftMembers(ruleDto.getLeftMembers());

            // 公式右侧
            List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
            // toMap throws IllegalStateException when two right-hand items share a member key.
            Map<String, RuleRightItemDto> ruleRightItemDtoMap = ruleRightItemDto.stream()
                    .collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));
            env.setRuleRightItemDtoMap(ruleRightItemDtoMap);

            // 函数列表转换成map
            List<RuleFunction> functions = ruleDto.getFunctions();
            // toMap likewise rejects two functions with the same function key.
            Map<String, RuleFunction> functionMap = functions.stream()
                    .collect(Collectors.toMap(RuleFunction::getFunctionKey, v -> v));

            // Child functions are added to a copy so the map being iterated is not modified.
            Map<String, RuleFunction> newFunctionMap = Maps.newHashMap(functionMap);
            for (Entry<String, RuleFunction> entry : functionMap.entrySet()) {
                //存储子函数的
                RuleFunction value = entry.getValue();
                RuleFunctionUtils.putInChildFun(newFunctionMap, value);
            }
            // 放入函数的map
            env.setFunctionMap(newFunctionMap);

            // 公式匹配，分为左右两侧
            Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
            parse2RPN.parse();

			// The formula must parse to a binary expression whose left side is an MDX member
			// expression; other shapes fail with a ClassCastException.
			BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();
			// 得到左侧，并且转化为mdx
            String leftMdx = ((MdxMemberExpr) binaryExpr.getLeft()).toLeftMdx(env);

            //获取右侧表达式，并且转化为mdx语句
            env.setHasVirMember(false);
			String rightMdx = binaryExpr.getRight().toMdx(env);
            boolean rightHasNumber = binaryExpr.getRight().checkRightHasNumber();

            // When accounts are the calc dimension but not the rule's main dimension, one context
            // is produced per account in both the query and the rule's left members; example:
            // query A1, A2, A3 and left A2, A3, A4 give two contexts numbered with suffixes cvt0
            // and cvt1.
            if (SysDimensionEnum.Account.getNumber().equals(calcDimNumber)
                    && !mainDimNumber.equals(calcDimNumber)) {
                // 科目维度需要额外处理
                Set<String> ruleCalcMembers = ruleDto.getLeftMembers().get(calcDimNumber);
				// 查询成员与公式范围取交集
                Set<String> tempSet = Sets.intersection(calcMemberSet, ruleCalcMembers);
                int index = 0;
                String conPre = "cvt";
                for (String tempMember : tempSet) {
                    // dimShortNumber->mdxLongNumber
                    String mdxString = getMdxString(modelCache, calcDimNumber, tempMember);
                    RuleDto obj = new RuleDto();
                    try {
                        // The copy only supplies the base number for the new context; a copy
                        // failure is logged and conversion continues.
                        BeanUtils.copyProperties(obj, ruleDto);
                    } catch (Exception e) {
                        log.error("对象复制异常", e);
                    }
                    String number = obj.getNumber() + conPre + index++;
					// The placeholder is replaced by the account's MDX path, the dimension header
					// joined to the member's MDX long number by a dot.
					String mdxLeft = StringUtils.replace(leftMdx, "${account}", mdxString);
                    String mdxRight = StringUtils.replace(rightMdx, "${account}", mdxString);
                    RuleCalcContext ruleCalcContext = new RuleCalcContext(ruleDto, number, mdxLeft, mdxRight, rightHasNumber);
                    ruleCalcContext.setHasVirMember(env.isHasVirMember());
                    ruleList.add(ruleCalcContext);
                }
            } else {
                // Any other rule yields one context under its own number with the MDX unchanged.
                RuleCalcContext ruleCalcContext = new RuleCalcContext(ruleDto, ruleDto.getNumber(), leftMdx, rightMdx, rightHasNumber);
                ruleCalcContext.setHasVirMember(env.isHasVirMember());
                ruleList.add(ruleCalcContext);
            }
        }

        return ruleList;
    }

    private String getMdxString(IModelCacheHelper modelCache, String calcDimNumber, String calcMember) {
        Dimension dimension = modelCache.getDimension(calcDimNumber);
        String dimHeadStr = OlapUtils.handlerDimShortNum(dimension.getShortNumber());

        Member member = modelCache.getMember(calcDimNumber, calcMember);
        // The member is looked up on the dimension without a view, and its long number is
        // converted to MDX form.
        String mdxLongNumber = MemberServiceHelper.getMdx(member.getLongNumber());

        return dimHeadStr + '.' + mdxLongNumber;
    }

    public List<BGCell> saveList(SaveRequest request) {
        // Default write options.
        return saveList(request, new OlapWriteOption());
    }

    public List<BGCell> saveList(SaveRequest request, OlapWriteOption writeOption) {
            // The finally block clears the save context whether the method returns early, finishes
            // or throws.
            try {
            List<BGCell> datas = request.getDatas();

            if (CollectionUtils.isEmpty(datas)) {
                log.warn("保存的数据为空");
                return datas;
            }

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
            List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
            // Every cell must carry a member for each dataset dimension; the first cell missing
            // one throws.
            for (BGCell luckyCell : datas) {
                checkDimension(luckyCell.getMemberMap().keySet(), dimensionList);
            }
            // With unaggregated saving, cells of non-aggregating metrics may be non-leaves;
            // otherwise every member of a saved cell must be a leaf and not an analysis member.
            if (writeOption.isSaveUnAggData()) {
                // Both filters read the cells from the request again, the same list just
                // validated.
                datas = filterUnAgg(request, modelCache);
            } else {
                datas = filterLeaf(request, modelCache);
            }
            if (CollectionUtils.isEmpty(datas)) {
                log.warn("保存的数据为空");
                return datas;
            }

            List<String> writeDims = dimensionList.stream()
                    .map(BaseCache::getNumber)
                    .collect(Collectors.toList());
            // The data-lock cache is loaded only when the options ask for lock validation;
            // otherwise null is handed to the writer.
            IBgmdDataLockCache dataLockCache = null;
            if (writeOption.isValidDataLock()) {
                dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(
                        modelCache, request.getDatasetId());
            }
            List<BGCell> saveList = Lists.newArrayListWithExpectedSize(datas.size());
            // Example: 45000 cells are written as 20000 at index 19999, 20000 at index 39999, and
            // the remaining 5000 after the loop, each batch through its own writer.
            int batchSize = 20000;
			List<BGCell> batchList = Lists.newArrayListWithExpectedSize(batchSize);
            for (int i = 0; i < datas.size(); i++) {
                batchList.add(datas.get(i));
                if ((i + 1) % batchSize == 0) {
                    // Each batch opens and closes its own writer; try-with-resources closes it
                    // even if addValue throws.
                    try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(modelCache,
                            AlgoCalcUtils.getCubeNumber(request.getDatasetId()),
                            writeDims, dataLockCache, request.getFixMemberList(), writeOption)) {
                        for (BGCell cell : batchList) {
                            boolean saveSuccess = writer.addValue(cell);
                            // Only cells the writer accepts are returned, so the result can be
                            // shorter than the input.
                            if (saveSuccess) {
                                saveList.add(cell);
                            }
                        }
                    }
                    batchList.clear();
                }
            }
            // Writes the last partial batch, skipped when the count is an exact multiple of the
            // batch size.
            if (!batchList.isEmpty()) {
                try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(modelCache,
                        AlgoCalcUtils.getCubeNumber(request.getDatasetId()),
                        writeDims, dataLockCache, request.getFixMemberList(), writeOption)) {
                    for (BGCell cell : batchList) {
                        boolean saveSuccess = writer.addValue(cell);
                        if (saveSuccess) {
                            saveList.add(cell);
                        }
                    }
                }
                batchList.clear();
            }

            return saveList;
        } finally {
            OlapContext.clearSaveDataContext();
        }
    }

    public BgmdOlapWriter saveWriter(SaveRequest request){
        // Returns an open writer the caller must close; unlike saveList it loads the data-lock
        // cache every time, passes no write option and does no validation or leaf filtering.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());

        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());

        List<String> writeDims = dimensionList.stream()
                .map(BaseCache::getNumber)
                .collect(Collectors.toList());

        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(
                modelCache, request.getDatasetId());

        BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(modelCache,
                AlgoCalcUtils.getCubeNumber(request.getDatasetId()),
                writeDims, dataLockCache, request.getFixMemberList());

        return writer;
    }

    /**
     * 校验维度
     * @param dimMemberMap , K - dimNumber , V - members
      * @param dimensions
     */
    public void checkDimension(Map<String, Set<String>> dimMemberMap, List<Dimension> dimensions) {
        // Collects every dataset dimension whose member set is missing or holds only blank
        // numbers, and throws once listing all their names joined by the enumeration comma;
        // example: Entity missing and Account holding only blanks report both names.
        List<String> errorDimNames = new ArrayList<>(16);

        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();

			Set<String> members = dimMemberMap.get(dimNumber);
            if (members == null) {
                errorDimNames.add(dim.getName());
                continue;
            }
            try {
                // Blank numbers are removed from the caller's own set; an unmodifiable set is left
                // as is and still checked below.
                members.removeIf(StringUtils::isEmpty);
            } catch (UnsupportedOperationException ignored) {
            }

            if (CollectionUtils.isEmpty(members)) {
                errorDimNames.add(dim.getName());
            }
        }

        if (CollectionUtils.isNotEmpty(errorDimNames)) {
            throw new KDBizException(ResManager.loadResFormat("用户无 %1 维度成员的权限或者被维度成员关系限制，请联系管理员。",
                    "AbstractOlapServiceCaller_14", "epm-eb-olap", String.join("、", errorDimNames)));
        }
    }

    /**
     * 校验维度有无错的
     * @param dimMemberMap , K - dimNumber , V - members
      * @param dimensions
     */
    public boolean checkDimensionNoError(List<Dimension> dimensions, Map<String, Set<String>> dimMemberMap) {
        // Returns true as soon as one dataset dimension has no set or only blank numbers, and
        // false when every dimension has members; blanks are removed in place as in
        // checkDimension.
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();

			Set<String> members = dimMemberMap.get(dimNumber);
            if (members == null) {
                return true;
            }
            try {
                members.removeIf(StringUtils::isEmpty);
            } catch (UnsupportedOperationException ignored) {
            }

            if (CollectionUtils.isEmpty(members)) {
                return true;
            }
        }
        return false;
    }

    private void checkDimension(Collection<String> dimList, List<Dimension> dimensions) {
        // Throws on the first dataset dimension absent from the given collection, naming it.
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();

            boolean contains = dimList.contains(dimNumber);
            if (!contains) {
                throw new KDBizException(ResManager.loadResFormat("数据查询错误，参数缺少 %1 维度",
                        "AbstractOlapServiceCaller_10", "epm-eb-olap", dim.getName(), dim.getNumber()));
            }
        }
    }

    private MemberScope getMemberScope(IModelCacheHelper modelCache, Set<String> fixDimension,
            Map<String, Set<String>> queryInfo, String calcDimNumber, RuleCalcContext ruleCalcContext, Options options) {
        // Builds a named scope restricting each query dimension that is neither the calc dimension
        // nor fixed; returns null as soon as one dimension's restriction is empty, which makes the
        // caller skip the rule.
        ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
        Map<String, Set<String>> leftMembers = ruleCalcContext.getRuleDto().getLeftMembers();
		Map<String, Set<String>> unionRightMembers = ruleCalcContext.getRuleDto().getUnionPageRightMembers();
		// An offset map or a PeriodShift call in the formula text both count as an offset.
		boolean hasOffset = MapUtils.isNotEmpty(ruleCalcContext.getRuleDto().getOffsetMap()) || ruleCalcContext.getRuleDto().getFormulaString().contains("PeriodShift");

        // 组装非计算维、非固定维的成员范围
        for (Entry<String, Set<String>> entry : queryInfo.entrySet()) {
            String dimNumber = entry.getKey();

			if (calcDimNumber.equals(dimNumber) || fixDimension.contains(dimNumber)) {
				continue;
			}

			Set<String> leftMember = leftMembers.get(dimNumber);
			Set<String> rightMember = unionRightMembers.get(dimNumber);
            Set<String> queryMember = entry.getValue();

            Set<String> filteredMember;
            // 右侧包含数字、右侧引用了该维度成员，或期间维存在偏移
            if (ruleCalcContext.isRightHasNumber()
                    || CollectionUtils.isNotEmpty(rightMember)
					|| (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && hasOffset)) {

                if (CollectionUtils.isEmpty(leftMember)) {
                    // 直接使用查询成员
                    filteredMember = queryMember;
                } else {
                    // 左侧 公式匹配的维度 取交集
                    filteredMember = Sets.intersection(leftMember, queryMember);
                }

            } else {
                // Without a number or reference on the right, a dimension is left unrestricted
                // when the options ask only to calculate or the rule's left side does not name it.
                if (options.getOnlyCalc() || CollectionUtils.isEmpty(leftMember)) {
                    // 跳过该维度
                    continue;
                }
				// 左侧成员与查询成员取交集
                filteredMember = Sets.intersection(leftMember, queryMember);
			}
            if (CollectionUtils.isEmpty(filteredMember)) {
                return null;
            }

            Dimension dimension = modelCache.getDimension(dimNumber);
            String memberScope = genMemberScope(filteredMember, dimension);
            scopeBuilder.addExpression(dimension.getShortNumber(), memberScope);
        }

        // The scope is named after the context number, so account-expanded contexts each get their
        // own scope.
        scopeBuilder.setName(ruleCalcContext.getNumber());
        return scopeBuilder.build();
    }

    private String genMemberScope(Set<String> filteredMember, Dimension dimension) {
        // Example: members a1 and a2 on short number X give {`X`->`a1`,`X`->`a2`}; at least one
        // member is needed, because the last character overwritten with the closing brace is taken
        // to be the trailing comma.
        StringBuilder mdxStr = new StringBuilder();

        mdxStr.append('{');
        for (String number : filteredMember) {
			mdxStr.append("`").append(dimension.getShortNumber()).append("`").append("->").append("`").append(number).append("`").append(',');
        }
        mdxStr.setCharAt(mdxStr.length() - 1, '}');

        return mdxStr.toString();
    }

    /**
     * Cells whose metric aggregates must be leaves to be saved; cells whose metric does not
     * aggregate are kept even on summary members.
     */
    public List<BGCell> filterUnAgg(SaveRequest request, IModelCacheHelper modelCache) {
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
        List<BGCell> datas = request.getDatas();
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(datas.size());
        for (BGCell cell : datas) {
            String metMemberNumber = cell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
            Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metMemberNumber);

            if (metMember.hasAgg()) {
                // 如果指标允许汇总，则保存的节点必须为末级
                boolean isLeaf = isLeaf(modelCache, viewMap, cell);
                if (isLeaf) {
                    cells.add(cell);
                }
            } else {
                // 非汇总指标 可以直接写入非叶子节点
                cells.add(cell);
            }
        }
        return cells;
    }

    /**
     * Keeps only cells with at least one non-leaf or analysis member; a missing view map falls
     * back to the dataset's views.
     */
    public List<BGCell> filterUnLeaf(SaveRequest request, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        if (viewMap == null || viewMap.isEmpty()) {
            viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
        }
        List<BGCell> datas = request.getDatas();
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(datas.size());
        for (BGCell cell : datas) {
            String metMemberNumber = cell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
            modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metMemberNumber);
            //非叶子节点
            boolean isLeaf = isLeaf(modelCache, viewMap, cell);
            if (!isLeaf) {
                cells.add(cell);
            }
        }
        return cells;
    }


    /**
     * Keeps only cells whose every member is a leaf and not an analysis member, under the
     * dataset's views.
     */
    private List<BGCell> filterLeaf(SaveRequest request, IModelCacheHelper modelCache) {
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
        List<BGCell> datas = request.getDatas();
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(datas.size());
        for (BGCell cell : datas) {
            boolean isLeaf = isLeaf(modelCache, viewMap, cell);

            if (isLeaf) {
                cells.add(cell);
            }
        }

        return cells;
    }

	/**
	 * A cell is a leaf when every member, looked up in the view mapped to its dimension, is a leaf
	 * and not an analysis member; an empty member map counts as a leaf, and a member that cannot
	 * be found throws.
	 */
	private boolean isLeaf(IModelCacheHelper modelCache, Map<String, Long> viewMap, BGCell cell) {
        // 所有维度成员均为末级且不是分析成员时才算叶子
        boolean isLeaf = true;
        for (Entry<String, String> entry : cell.getMemberMap().entrySet()) {
            String dimNumber = entry.getKey();
            Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), entry.getValue());
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("成员不存在[%1]:", "", "", entry.getValue()));
            }

            if (!member.isLeaf() || member.isAnalyzeMember()) {
                isLeaf = false;
                break;
            }
        }
        return isLeaf;
    }

    private List<String> getSelectDims(QueryRequest request, IModelCacheHelper modelCache) {
        // With no selected dimensions the dataset's own dimension order is used, as a fixed-size
        // list.
        if (CollectionUtils.isEmpty(request.getSelectDims())) {
            return Arrays.asList(modelCache.getDimensionNums(request.getDatasetId()));
        }

        return request.getSelectDims();
    }
}
