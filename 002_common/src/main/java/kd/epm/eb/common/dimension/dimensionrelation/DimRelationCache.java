/*
 * Caches dimension relations and their member graphs per account, model and relation, in two
 * layers: a per-thread map in front of a shared Guava loading cache that holds at most 30 entries,
 * each dropped 30 hours after its last access. On a thread-map miss, the shared-cache path
 * compares stored version numbers with current ones and reloads the entry when they differ. A
 * found entry is then kept in the thread map and not checked again until removeThreadLocal clears
 * it. Graph loading turns each relation row into the Cartesian product of member lists per
 * dimension and adds every pair of nodes in a combination as an edge.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import com.google.common.base.Stopwatch;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimMemRelDao;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimRelDao;
import kd.epm.eb.common.enums.PropRangeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 维度关系缓存
 */
public class DimRelationCache {

    public static final Log log = LogFactory.getLog(DimRelationCache.class);

    /**
     * Shared by both caches as their entry limit and, in hours, as their expiry after last access.
     */
    public static final long MAX_SIZE = 30L;
    public static final long OVER_TIME = 30L;
    /**
     * The loader runs initDimRel on a miss; when it returns null, Guava throws
     * CacheLoader.InvalidCacheLoadException, which the getters below turn into a null result.
     */
    private static final LoadingCache<String, DimRelation> relCache = CacheBuilder.newBuilder()
            .maximumSize(MAX_SIZE).expireAfterAccess(OVER_TIME, TimeUnit.HOURS)
            .build(new CacheLoader<String, DimRelation>() {
                @Override
                public DimRelation load(String key) {
                    return initDimRel(key);
                }
            });
    /**
     * Same sizing and expiry as relCache, but loaded by initGraph.
     */
    private static final LoadingCache<String, DimRelGraph> graphCache = CacheBuilder.newBuilder()
            .maximumSize(MAX_SIZE).expireAfterAccess(OVER_TIME, TimeUnit.HOURS)
            .build(new CacheLoader<String, DimRelGraph>() {
                @Override
                public DimRelGraph load(String key) {
                    return initGraph(key);
                }
            });
    /**
     * key: accountId_modelId_relationId value: DimRelation
     */
    private static final ThreadLocal<Map<String, DimRelation>> localRelation = new ThreadLocal<>();
    /**
     * key: accountId_modelId_relationId value: DimRelGraph
     */
    private static final ThreadLocal<Map<String, DimRelGraph>> localGraph = new ThreadLocal<>();

    /**
     * Clears both per-thread maps; until this runs, a thread keeps serving the entries it already
     * fetched without any version check.
     */
    public static void removeThreadLocal() {
        localRelation.remove();
        localGraph.remove();
    }

    /**
     * 获取维度关系
     */
    public static DimRelation getDimRelation(final long modelId, final long relationId) {
        // The key carries the account id from RequestContext, so equal model and relation ids
        // under different accounts get separate entries.
        String cacheKey = buildCacheKey(modelId, relationId);
        return getDimRelationFromThreadLocal(cacheKey, relationId);
    }

    private static DimRelation getDimRelationFromThreadLocal(String cacheKey, long relationId) {
        Map<String, DimRelation> map = localRelation.get();
        if (map == null) {
            map = new HashMap<>(16);
            localRelation.set(map);
        }
        // computeIfAbsent records no mapping when the function returns null, so a relation that
        // was not found is looked up again on the next call.
        return map.computeIfAbsent(cacheKey,
                k -> getDimRelationFromCache(cacheKey, relationId));
    }

    private static DimRelation getDimRelationFromCache(String cacheKey, long relationId) {
        DimRelation dimRel;
        try {
            // May run initDimRel synchronously on a miss.
            dimRel = relCache.get(cacheKey);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            return null; // the loader found no relation
        } catch (ExecutionException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
        // The stored version is compared with the current one on every thread-map miss. For
        // example, a cached version 3 against a current 4 invalidates the entry and loads it
        // again.
        Long versionNo = DimRelDao.getInstance().getVersion(relationId);
        if (versionNo.compareTo(dimRel.getVersion()) != 0) {
            log.info("Relation cache reload because version change. oldRelVer:{} newRelVer:{} ",
                    dimRel.getVersion(), versionNo);
            // Invalidating first makes the following get run the loader instead of returning the
            // stale entry.
            relCache.invalidate(cacheKey);
            try {
                dimRel = relCache.get(cacheKey);
            } catch (CacheLoader.InvalidCacheLoadException e) {
                return null; // the loader found no relation
            } catch (ExecutionException e) {
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
        return dimRel;
    }

    /**
     * 获取维度关系图
     */
    public static DimRelGraph getDimRelationGraph(final long modelId, final long relationId) {
        String cacheKey = buildCacheKey(modelId, relationId);
        return getDimRelationGraphFromThreadLocal(cacheKey, modelId, relationId);
    }

    /**
     * 从threadLocal获取维度关系索引
     */
    public static DimRelGraph getDimRelationGraphFromThreadLocal(final String cacheKey,
                                                                 final long modelId, final long relationId) {
        Map<String, DimRelGraph> map = localGraph.get();
        if (map == null) {
            map = new HashMap<>(16);
            localGraph.set(map);
        }
        // As with relations, a null graph is not stored, so a missing relation is retried on each
        // call.
        return map.computeIfAbsent(cacheKey, k -> getDimRelationGraphFromCache(cacheKey, modelId, relationId));
    }

    /**
     * 从缓存中获取维度关系索引
     */
    public static DimRelGraph getDimRelationGraphFromCache(final String cacheKey, final long modelId,
                                                           final long relationId) {
        DimRelGraph dimRelGraph;
        try {
            dimRelGraph = graphCache.get(cacheKey);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            return null; // the loader found no relation
        } catch (ExecutionException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
        //关系版本信息
        Long versionNo = DimRelDao.getInstance().getVersion(relationId);
        // The relation version is checked first. Dimension and property versions are checked only
        // for enabled graphs, because initGraph returns disabled graphs without setting those
        // maps.
        boolean needRebuild = false;
        if (versionNo.compareTo(dimRelGraph.getVersion()) != 0) {
            log.info("DimGraph rebuild because relation version change. oldRelVer:{} newRelVer:{} ",
                    dimRelGraph.getVersion(), versionNo);
            needRebuild = true;
        } else if (dimRelGraph.getEnable()) {
            //维度版本信息
            for (Map.Entry<Long, Long> entry : dimRelGraph.getDimVerMap().entrySet()) {
                Long dimensionId = entry.getKey();
                Long oldDimVer = entry.getValue();
                Long newDimVer = CubeUtils.getDimensionVersionNo(dimensionId);
                if (newDimVer.compareTo(oldDimVer) != 0) {
                    log.info("DimGraph rebuild because dimension version change. oldDimVer:{} newDimVer:{}",
                            oldDimVer, newDimVer);
                    needRebuild = true;
                    break;
                }
            }
            // Property versions are checked only if no dimension version already forced a rebuild.
            if (!needRebuild) {
                //维度属性版本信息
                for (Map.Entry<Long, String> entry : dimRelGraph.getDimPropVerMap().entrySet()) {
                    Long dimensionId = entry.getKey();
                    String oldPropVer = entry.getValue();
                    String newPropVer = MemberPropCacheService.getVersion(modelId, dimensionId);
                    // Property versions are strings, so they are compared with equals rather than
                    // compareTo.
                    if (!newPropVer.equals(oldPropVer)) {
                        log.info("DimGraph rebuild because dimensionProp version change. oldPropVer:{} newPropVer:{}",
                                oldPropVer, newPropVer);
                        needRebuild = true;
                        break;
                    }
                }
            }
        }
        // One rebuild covers any of the three kinds of change; the reload runs initGraph with
        // current data.
        if (needRebuild) {
            graphCache.invalidate(cacheKey);
            try {
                dimRelGraph = graphCache.get(cacheKey);
            } catch (CacheLoader.InvalidCacheLoadException e) {
                return null; // the loader found no relation
            } catch (ExecutionException e) {
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
        return dimRelGraph;
    }

    /**
     * 缓存key
     */
    private static String buildCacheKey(long modelId, long relationId) {
        // Produces "account_model_relation". The loaders split on '_' and read positions 1 and 2,
        // so correct parsing relies on the account id containing no underscore.
        return RequestContext.get().getAccountId() + '_' + modelId + '_' + relationId;
    }

    /**
     * 初始化关系信息缓存
     */
    private static DimRelation initDimRel(String key) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("init dimension relation cache, key:{}", key);
        // For a key such as "A_10_20", this gives model 10 and relation 20. The account part is
        // not read, because the DAO query uses only model and relation ids.
        String[] keyArr = key.split(String.valueOf('_'));
        long modelId = Long.parseLong(keyArr[1]);
        long relationId = Long.parseLong(keyArr[2]);
        //关系信息
        DynamicObject relation = DimRelDao.getInstance().getRelationById(modelId, relationId);
        if (relation == null) {
            log.info("init dimension relation cache, relation null, key:{}", key);
            // A null return makes Guava throw InvalidCacheLoadException and leaves nothing cached
            // for this key.
            return null;
        }
        //缓存对象
        DimRelation dimRel = new DimRelation(modelId, relation);
        log.info("init dimension relation cache complete cost:{}ms key:{}",
                stopwatch.elapsed(TimeUnit.MILLISECONDS), key);
        return dimRel;
    }

    /**
     * 初始化关系图缓存
     */
    private static DimRelGraph initGraph(String key) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("init dimension relation graph cache, key:{}", key);
        String[] keyArr = key.split(String.valueOf('_'));
        long modelId = Long.parseLong(keyArr[1]);
        long relationId = Long.parseLong(keyArr[2]);
        //关系信息
        DynamicObject relation = DimRelDao.getInstance().getRelationById(modelId, relationId);
        if (relation == null) {
            log.info("init dimension relation graph cache, relation null, key:{}", key);
            return null;
        }
        // The relation version is stored in the graph so getDimRelationGraphFromCache can later
        // detect changes.
        long relVersion = relation.getLong("version");
        boolean enable = relation.getBoolean("enable");
        //缓存对象
        DimRelGraph dimRelGraph = new DimRelGraph(relationId);
        dimRelGraph.setEnable(enable);
        dimRelGraph.setVersion(relVersion);
        // A disabled relation still gets a cached, built graph with no nodes; its version is kept,
        // so enabling the relation raises the version check.
        if (!enable) {
            dimRelGraph.build();//build empty graph
            return dimRelGraph;
        }
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // A fresh DimRelation is built here rather than taken from relCache, so the graph reflects
        // the relation as read in this load.
        DimRelation dimRel = new DimRelation(modelId, relation);
        //缓存关系维度
        dimRelGraph.setDimSet(dimRel.getDimRelMap().keySet());
        //缓存关系维度版本
        Map<Long, Long> dimVerMap = dimRel.getDimMap().values().stream()
                .collect(Collectors.toMap(DimRelationEntry::getDimensionId,
                        v -> CubeUtils.getDimensionVersionNo(v.getDimensionId()), (o1, o2) -> o2));
        dimRelGraph.setDimVerMap(dimVerMap);
        //缓存关系维度属性版本
        Map<Long, String> dimPropVerMap = dimRel.getDimMap().values().stream()
                .filter(entry -> IDUtils.isNotEmptyLong(entry.getPropertyId()))
                .collect(Collectors.toMap(DimRelationEntry::getDimensionId,
                        v -> MemberPropCacheService.getVersion(modelId, v.getDimensionId()), (o1, o2) -> o2));
        dimRelGraph.setDimPropVerMap(dimPropVerMap);

        //查询关系维度成员
        DataSet rows = DimMemRelDao.getInstance().queryDimMemRel(relationId);
        //计数器
        AtomicInteger count = new AtomicInteger(0);
        while (rows.hasNext()) {
            Row row = rows.next();
            long startPeriod = row.getLong("startperiod");
            long endPeriod = row.getLong("endperiod");
            Map<String, DimRelationEntry> dimMap = dimRel.getDimMap();
            List<List<DimRelGraphNode>> nodeListList = new ArrayList<>(dimMap.size());
            for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
                String dimKey = entry.getKey();
                DimRelationEntry relationEntry = entry.getValue();
                String dimNumber = relationEntry.getDimNumber();
                // Each row has one column per dimension key holding the member id, and a column
                // named key plus "range" holding the range value.
                long memberId = row.getLong(dimKey);
                int range = row.getInteger(dimKey + "range");
                //获取列表中的成员
                List<Member> members = getRelationMembers(memberPropCache, modelCache, relationEntry, memberId, range);
                List<DimRelGraphNode> nodeList = members.stream()
                        .map(member -> new DimRelGraphNode(dimNumber, member.getId(), member.getNumber()))
                        .collect(Collectors.toList());
                nodeListList.add(nodeList);
            }
            //各维度成员的笛卡尔积组合
            List<List<DimRelGraphNode>> lists = Lists.cartesianProduct(nodeListList);
            for (List<DimRelGraphNode> list : lists) {
                //数量累加
                int relCount = count.incrementAndGet();
                // The break leaves only this row's loop. Later rows are still read, but the next
                // increment already exceeds the limit, so they add no edges.
                if (relCount > 3000000) {
                    log.warn("init dimension relation graph cache, exceed 300w relCount:{} key:{}", lists.size(), key);
                    break;
                }
                // Each unordered pair of nodes is added once, directed from the earlier to the
                // later dimension in dimMap's iteration order.
                for (int i = 0; i < list.size(); i++) {
                    DimRelGraphNode fromNode = list.get(i);
                    for (int j = i + 1; j < list.size(); j++) {
                        DimRelGraphNode toNode = list.get(j);
                        DimRelGraphNode[] preOrderNodes = new DimRelGraphNode[0];
                        // With three or more dimensions, the rest of the combination becomes the
                        // edge's preorder nodes. For dimensions A, B and C, edge A–B gets [C];
                        // their array order comes from a HashSet and is not fixed.
                        if (list.size() > 2) {
                            Set<DimRelGraphNode> set = new HashSet<>(list);
                            set.remove(fromNode);
                            set.remove(toNode);
                            preOrderNodes = set.toArray(new DimRelGraphNode[0]);
                        }
                        DimRelGraphHelper.addNode2Graph(dimRelGraph, fromNode, toNode,
                                startPeriod, endPeriod, preOrderNodes);
                    }
                }
            }
        }
        rows.close();
        // build runs only after every edge has been added, and runs for disabled graphs too.
        dimRelGraph.build();
        log.info("init dimension relation graph cache complete cost:{}ms key:{}",
                stopwatch.elapsed(TimeUnit.MILLISECONDS), key);
        return dimRelGraph;
    }

    /**
     * 获取关系列表中的成员
     * 属性控制成员范围优先级最高
     */
    public static List<Member> getRelationMembers(MemberPropCache memberPropCache, IModelCacheHelper modelCache,
                                                  DimRelationEntry relationEntry, Long memberId, Integer rangeVal) {
        // Stays null if no member is found, and becomes an empty list at the end.
        List<Member> members = null;
        String dimNumber = relationEntry.getDimNumber();
        //获取关系成员
        Long viewId = relationEntry.getViewId();
        // A non-null, non-zero property id selects members by property value; otherwise members
        // come from the model cache by member and range.
        if ((relationEntry.getPropertyId() != null && relationEntry.getPropertyId() != 0)) {
            // 属性控制范围，数据从属性缓存中获取
            members = memberPropCache.getMembersByPropValues(relationEntry.getDimensionId(), memberId);
            // With both a property and a view, only members present in both lists remain; going
            // through a HashSet loses the original order.
            if (viewId != null && viewId != 0) {//如果视图和属性都有，则取交集
                List<Member> viewMembers = modelCache.getMembers(viewId, relationEntry.getDimNumber());
                long startTime = System.currentTimeMillis();
                int propMemSize = members.size();
                int viewMemSize = viewMembers.size();
                Set<Member> memberSet = new HashSet<>(members);
                Set<Member> viewMemberSet = new HashSet<>(viewMembers);
                memberSet.retainAll(viewMemberSet);
                members = new ArrayList<>(memberSet);
                log.info("propMember:{} retainAll viewMember:{} result:{} cost:{}ms",
                        propMemSize, viewMemSize, members.size(), System.currentTimeMillis() - startTime);
            }
            // A missing or non-positive range defaults to PROP_ALL, which keeps every member. Only
            // PROP_DETAIL and PROP_NOT_DETAIL filter by whether a member is a leaf.
            PropRangeEnum propRange = PropRangeEnum.PROP_ALL;
            if (rangeVal != null && rangeVal > 0) {
                propRange = PropRangeEnum.getRangeByVal(rangeVal);
            }
            if (PropRangeEnum.PROP_DETAIL == propRange) {
                members = members.stream().filter(Member::isLeaf).collect(Collectors.toList());
            } else if (PropRangeEnum.PROP_NOT_DETAIL == propRange) {
                members = members.stream().filter(mem -> !mem.isLeaf()).collect(Collectors.toList());
            }
        } else {//非属性控制范围，数据从模型缓存中获取
            // A missing or non-positive range defaults to RangeEnum.ONLY; the enum's index is
            // passed to the model cache to pick the members around the resolved one.
            RangeEnum rangeEnum = RangeEnum.ONLY;
            if (rangeVal != null && rangeVal > 0) {
                rangeEnum = RangeEnum.getRangeByVal(rangeVal);
            }
            if (viewId != null && viewId != 0) {//通过视图获取成员
                // The id is first resolved to a member in the view. The range query then uses that
                // member's number, because the ranged lookup takes a number, not an id.
                Member member = modelCache.getMember(dimNumber, viewId, memberId);
                if (member != null) {
                    //通过成员编码,从视图中获取成员
                    members = modelCache.getMember(dimNumber, viewId, member.getNumber(), rangeEnum.getIndex());
                }
            } else {
                // Without a view, the same two-step lookup runs against the whole dimension.
                Member member = modelCache.getMember(dimNumber, memberId);
                if (member != null) {
                    //通过成员编码,从维度中获取成员
                    members = modelCache.getMember(dimNumber, member.getNumber(), rangeEnum.getIndex());
                }
            }
        }
        // Returns a new empty list when the member is not found, so the Cartesian product for that
        // row yields no combinations.
        if (members == null) {
            return new ArrayList<>(10);
        }
        return members;
    }

}
